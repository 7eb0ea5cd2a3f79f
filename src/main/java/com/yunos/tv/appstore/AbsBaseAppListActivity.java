/*
 * Shows a flipping horizontal grid of app cards, with an optional header, and keeps each card's
 * status badge and download progress in step with AppStatusManager callbacks. Subclasses supply
 * the layout, header, title, request and card views, and onCreate wires the grid, adapter and
 * listeners. A data list or header change that arrives while a flip animation runs is parked in
 * mTempDataList or tmpHeaderView. It is applied by handler messages that the flip's onFinished
 * callback posts. Status updates find their card through a package-to-position map that the
 * adapter's getView fills, and keys other than a first Back/Escape press are swallowed until
 * setKeyEventEnable(true).
 */
package com.yunos.tv.appstore;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.FlipHGridView;
import com.yunos.tv.app.widget.focus.FocusFlipHGridView;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.app.widget.focus.listener.FocusStateListener;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.vo.BaseAppInfo;
import com.yunos.tv.appstore.widget.AsFocusFlipHGridView;
import com.yunos.tv.appstore.widget.HGridFocusPositionManager;
import com.yunos.tv.appstore.widget.SmallHoriProgressView;
import com.yunos.tv.appstore.widget.UpdateHeaderView;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base App List Activity<br>
 * support real time status and download progress update.
 */
public abstract class AbsBaseAppListActivity<T extends BaseAppInfo> extends ASBaseActivity implements AppStatusManager.IAppStatusChangeListener {
    private final String TAG = "BaseAppListActivity";
    /**
     * Delay, in milliseconds, before MSG_CHANGED_SELECTED runs after a flip or focus animation
     * finishes.
     */
    private final int SHOW_SELECTED_VIEW_DELAY = 300;
    /**
     * Handler message codes: the second applies a parked data list and the third applies a parked
     * header, each only once the grid's flip has finished.
     */
    private final int MSG_CHANGED_SELECTED = 1;
    private final int MSG_DATA_LIST_CHANGED = 2;
    private final int MSG_DATA_LIST_HEADER_CHANGED = 3; //刷新HeaderView 的消息

    /**
     * Passed to setNumLines in initGridView.
     */
    protected static final int ROW_NUMBER = 3;
    protected static final int OUT_COL = 4;

    /**
     * When true, the next non-empty notifyDataSetChanged sets the adapter on the grid again
     * instead of only notifying it, then clears the flag.
     */
    protected boolean isReLoad = false;
    /**
     * Set true on every onLayoutDone and never reset here; in this class it is only read in log
     * output.
     */
    private boolean mLayouted;

    private FocusRelativeLayout mHeaderView;
    /**
     * Set when a header change is deferred because a flip is running; doRefreshHeaderView clears
     * it after applying the change.
     */
    private AtomicBoolean mIsHeadviewDataLoaded = new AtomicBoolean(false); // 数据是否生成
    /**
     * Pending header: an UpdateHeaderView is installed by doRefreshHeaderView, while anything
     * else, null included, removes the current header.
     */
    private View tmpHeaderView;//headerView 临时变量，可能有刷新的状态，临时存储

    /**
     * Draws the focus selector and owns focus show, hide and reset for the grid.
     */
    protected HGridFocusPositionManager mLayout;
    protected AsFocusFlipHGridView mGridView;
    private AppListAdapter mAppListAdapter;
    /**
     * The list the adapter reads; null until the first setDataList, which shows it at once.
     */
    private List<T> mDataList;
    /**
     * A list that arrived while data was already shown, swapped into mDataList by
     * MSG_DATA_LIST_CHANGED once no flip is running.
     */
    private List<T> mTempDataList;
    /**
     * MSG_CHANGED_SELECTED records the last selected view only when this is above zero.
     */
    private int mItemSelectedViewId;
    private View mLastSelectedView;
    private View mCurrSelectedView;
    private boolean mChangedSelected;
    /**
     * Mirrors whether mLayout's focus is shown, so focusHide and focusShow are called only on a
     * real change.
     */
    private AtomicBoolean mIsFocusShow = new AtomicBoolean(true); // 焦点初始 显示

    private boolean isFisrtFocusAnima = true;
    /**
     * Clicks reach onListChildClick only while this is true, that is between onFocusFinished and
     * the next onFocusStart; the first onFocusStart leaves it untouched.
     */
    private boolean mFocusStoped = false;

    protected abstract int getLayoutId();

    protected abstract FocusRelativeLayout getListHeaderView();

    protected abstract void doRequest();

    /**
     * Position consumed by onLayoutDone after setResetWhenLayouted; set back to -1 once used.
     */
    private int mNextSelection;
    /**
     * Last position reported by the grid's onItemSelected, or -1 before any selection.
     */
    protected int selectedPosition = -1;
    /**
     * Called by the adapter's getView to build or refill the card for one data item.
     */
    protected abstract View onGetChildView(View convertView, T data, int position);

    protected abstract void onListChildClick(View v, int pos);

    /**
     * 标题栏
     */
    protected abstract String getListTitle();

    /**
     * Each case acts only when the grid's flip has finished; a data-list message that arrives
     * mid-flip is dropped, and onFinished sends it again while mTempDataList is still set.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_CHANGED_SELECTED: {
                    if(mGridView.isFlipFinished()) {
                        // The current selection becomes the last selected view only if a view was
                        // selected and an item view id was configured.
                        if(mCurrSelectedView != null && mItemSelectedViewId > 0) {
                            mChangedSelected = false;
                            mLastSelectedView = mCurrSelectedView;
                        }
                    }
                } break;
                case MSG_DATA_LIST_CHANGED:
                    Log.d(TAG, "refresh data  handleMessage mGridView.isFlipFinished:" + mGridView.isFlipFinished()
                            + " , mLayouted:" + mLayouted);
                    if(mGridView.isFlipFinished()) {
                        // Drops queued copies, for example from setDataList and onFinished both,
                        // so the swap and notify happen once.
                        mHandler.removeMessages(MSG_DATA_LIST_CHANGED);
                        if(mTempDataList != null) {
                            mDataList = mTempDataList;
                            notifyDataSetChanged();
                            mTempDataList = null;
                        }
                    }
                    break;
                case MSG_DATA_LIST_HEADER_CHANGED:
                    Log.d(TAG, "refresh headerView    handleMessage mGridView.isFlipFinished:" + mGridView.isFlipFinished()
                            + " ,mDataLoaded: " + mIsHeadviewDataLoaded.get() + " , mLayouted:" + mLayouted);
                    // The header is refreshed only if refreshHeaderView deferred a change.
                    if(mGridView.isFlipFinished() && mIsHeadviewDataLoaded.get()) {
                        doRefreshHeaderView();
                    }
                    break;
                default:
                    break;
            }
        };
    };
    private boolean mIsPerformKeyEvent = false;
    private boolean mResetWhenLayouted = false;

    /**
     * Gate read by dispatchKeyEvent; onLayoutDone and an empty notifyDataSetChanged turn it on.
     */
    protected void setKeyEventEnable(boolean isEnable) {
        mIsPerformKeyEvent = isEnable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls, and mLayout must exist
        // before initGridView, which hands it the grid.
        setContentView(getLayoutId());
        mLayout = (HGridFocusPositionManager)findViewById(R.id.app_list_layout);
        mLayout.setSelector(new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable()));
        initGridView();
        // Registered after initGridView because onStatusChanged reads the adapter; onDestroy
        // unregisters it.
        AppStatusManager.getInstance().registerListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title view is made visible and refilled from getListTitle on every start.
        TextView t = (TextView)findViewById(R.id.app_list_title);
        t.setVisibility(View.VISIBLE);
        t.setText(getListTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    public void requestGridViewLayout(){
        mGridView.requestLayout();
    }

    // 显示网络的loadding状态
    protected void showLoadding() {
        View loadding = findViewById(R.id.loadding_view);
        if(loadding.getVisibility() != View.VISIBLE) {
            loadding.setVisibility(View.VISIBLE);
        }
    }

    // 隐藏网络loadding 状态
    protected void hideLoadding() {
        View loadding = findViewById(R.id.loadding_view);
        if(loadding.getVisibility() != View.GONE) {
            loadding.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the package-to-position map first, because getView rebuilds it for the new list. An
     * empty or null list shows the no-data view; otherwise the view is either a fresh setAdapter
     * (isReLoad) or a plain notify, followed by the data view.
     */
    protected void notifyDataSetChanged() {
        mAppListAdapter.clearMap();
        if(mDataList == null || mDataList.size() == 0) {
            //如果没有数据，就重置setResetWhenLayouted，不然会显示上次的位置。
            mResetWhenLayouted = false;
            // Keys are enabled here as well, since with no data the grid has no content whose
            // layout would enable them.
            setKeyEventEnable(true);
            showNotDataView();
        }else {
            if(isReLoad) {
                mGridView.setAdapter(mAppListAdapter);
                isReLoad = false;
            }else {
                mAppListAdapter.notifyDataSetChanged();
            }
            showDataView();
        }
    }

    /**
     * 隐藏焦点
     */
    protected void hideFocus() {
        if(mIsFocusShow.get()) {
            mLayout.focusHide();
            mIsFocusShow.set(false);
        }
    }

    /**
     * 显示焦点
     */
    protected void showFocus() {
        if(!mIsFocusShow.get()) {
            mLayout.focusShow();
            mIsFocusShow.set(true);
        }
    }

    protected void showDataView() {
        // Restores focus, shows the grid, and hides the loading and error views.
        showFocus();
        showView(mGridView);
        hideLoadding();
        hideView(findViewById(R.id.error_view));
    }

    protected void showNotDataView() {
        // Passing null removes the header, either now or after the running flip.
        if(mHeaderView != null) {
            refreshHeaderView(null);
        }
        hideView(mGridView);
        hideLoadding();
        View errorView = findViewById(R.id.error_view);
        TextView errorText = (TextView)errorView.findViewById(R.id.error_text);
        // On the "my_app" page the message differs and focus is hidden, since there is nothing to
        // focus.
        if(getDynamicPageName().equals("my_app")) {
            errorText.setText("此人很懒，没有任何宝贝");
            hideFocus();
        }else {
            errorText.setText("暂无相关内容");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    protected void showErrorView() {
        if(mHeaderView != null) {
            refreshHeaderView(null);
        }
        hideView(mGridView);
        hideLoadding();
        View errorView = findViewById(R.id.error_view);
        TextView errorText = (TextView)errorView.findViewById(R.id.error_text);
        errorText.setText("数据加载失败");
        // As in showNotDataView, only the "my_app" page hides focus on error.
        if(getDynamicPageName().equals("my_app")) {
            hideFocus();
        }
        errorView.setVisibility(View.VISIBLE);
    }

    protected void hideErrorView() {
        View errorView = findViewById(R.id.error_view);
        errorView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages and posted runnables so none run on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        AppStatusManager.getInstance().unRegisterListener(this);
        super.onDestroy();
    }

    public void setItemSelectedViewId(int id) {
        mItemSelectedViewId = id;
    }

    /**
     * 更新application 数据
     * 
     * @param dataList
     */
    public void setDataList(List<T> dataList) {
        // dataList must be non-null, since this log line calls size() on it.
        Log.d(TAG, "setDataList dataList:" + dataList.size() + " , " + Thread.currentThread().getName());
        // The first list is shown at once; later lists are parked and applied through the handler,
        // which waits for any running flip to finish.
        if(mDataList == null) { // 第一次绑定数据显示
            mDataList = dataList;
            notifyDataSetChanged();
        }else { // else ,数据已经有，更新数据处理
            mTempDataList = dataList;
            mHandler.sendEmptyMessage(MSG_DATA_LIST_CHANGED);
        }
    }

    /**
     * @param nextPosition 切换动画完毕之后，选中的位置。
     */
    protected void setResetWhenLayouted(int nextPosition) {
        // Makes the next onLayoutDone move the selection relative to the grid's last position and
        // reset focus.
        this.mResetWhenLayouted = true;
        this.mNextSelection = nextPosition;
    }

    @Override
    public void onStatusChanged(AppStatus appStatus) {
        // check status
        String pkName = appStatus.getPackageName();
        AppStatusEnum status = appStatus.getStatus();
        // Returns -1 when the package has not been rendered by getView since the last clearMap, in
        // which case nothing is updated.
        int position = mAppListAdapter.getItemViewIndex(pkName);
        if(position >= 0) {
            int headerCount = mGridView.getHeaderViewsCount();
            // Grid positions count the header first, so an adapter index of 4 becomes 5; with
            // first visible position 3 the card is child 2.
            if(headerCount > 0)
                position++;
            logd("onStatusChanged pkName=" + pkName + " statusEnum=" + status + " progress=" + appStatus.getProgress()
                    + " position=" + position);
            View convertView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
            // A null child means the card is off screen; it picks up its status the next time
            // getView renders it.
            if(convertView != null) {
                // initMode false makes setUpItemProgress pass 900 rather than 0 as setProgress's
                // second argument.
                setUpItemStatus(status, convertView, appStatus.getProgress(), false);
                setUpItemProgress(status, convertView, appStatus.getProgress(), false);
            }
        }
    }

    // 更新icon右下角状态
    protected void setUpTips(TextView tipsText, TextView tipsIcon, AppStatusEnum status, String tips) {
        // INSTALLED and the two updatable states show a fixed label on tipsIcon; any other status
        // shows tips only when it is not blank, otherwise hides both views.
        if(status == AppStatusEnum.INSTALLED) { // 已安装
            tipsIcon.setText("已安装");
            showView(tipsIcon);
            hideView(tipsText);
        }else if(status == AppStatusEnum.WAIT_UPDATE || status == AppStatusEnum.UPDATE_CANCEL) { // 可以更新
            tipsIcon.setText("可更新");
            showView(tipsIcon);
            hideView(tipsText);
        }else {
            if(!StringUtil.isBlank(tips)) { // 扩展app可以扩展显示文字
                tipsText.setText(tips);
                showView(tipsText);
                hideView(tipsIcon);
            }else {
                hideView(tipsIcon);
                hideView(tipsText);
            }
        }
    }
    @Override
    protected String getTag() {
        return TAG;
    }
    /*
     * Back / Escape closes the page; other keys are only dispatched when enabled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ALog.y("dispatchKeyEvent event - " + event + "  , mIsPerformKeyEvent " + mIsPerformKeyEvent + " , "
                + mLayout.hasFocus());
        boolean handle = true;
        // A first Back or Escape press finishes the page whatever the gate says; repeats and
        // key-up events fall through to the gate below.
        if(event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            finish();
            return handle;
        }

        // With the gate closed, every other event is consumed here and never reaches the views.
        if(mIsPerformKeyEvent) {
            return super.dispatchKeyEvent(event);
        }

        return true;

    }

    /**
     * 刷新图标右下角状态按钮显示
     * 
     * @param status
     * @param convertView
     * @param progress
     * @return
     */
    protected boolean setUpItemStatus(AppStatusEnum status, View convertView, int progress, boolean initMode) {
        // Returns false for a null status, with nothing touched, and for the three active download
        // states, where the badge is hidden; every other status returns true. progress is only
        // logged here.
        boolean handled = false;
        if(status != null) {
            logd("setUpItemStatus statusEnum=" + status + " progress=" + progress);
            View itemStatusView = convertView.findViewById(R.id.tips_layout);
            TextView itemStatus = (TextView)convertView.findViewById(R.id.tips_text);
            ImageView itemStatBg = (ImageView)convertView.findViewById(R.id.tips_icon);
            switch(status) {
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_START:
                case DOWNLOAD_PROGRESS:
                    hideView(itemStatusView);
                    break;
                case DOWNLOAD_WAIT:
                    itemStatus.setText("");
                    // The waiting badge has empty text and is drawn by its background, with the
                    // tips icon shown.
                    itemStatus.setBackgroundResource(R.drawable.corner_wait);
                    showView(itemStatusView);
                    showView(itemStatBg);
                    handled = true;
                    break;
                case UPDATE_CANCEL:
                case WAIT_UPDATE:
                    itemStatus.setText("更新");
                    itemStatus.setBackgroundResource(R.drawable.corner_update);
                    showView(itemStatusView);
                    hideView(itemStatBg);
                    handled = true;
                    break;
                case INSTALLED:
                    hideView(itemStatusView);
                    handled = true;
                    break;
                case DOWNLOAD_COMPLETED:
                    itemStatus.setText("安装");
                    itemStatus.setBackgroundResource(R.drawable.corner_install);
                    showView(itemStatusView);
                    hideView(itemStatBg);
                    handled = true;
                    break;
                // Other statuses, DOWNLOAD_COMPLETED_UPDATEABLE among them, hide the badge.
                default:
                    hideView(itemStatusView);
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * 刷新图标进度条
     * 
     * @param status
     * @param convertView
     * @param progress
     * @return
     */
    protected boolean setUpItemProgress(AppStatusEnum status, View convertView, int progress, boolean initMode) {
        // Returns false when status is null or the card has no progress view, and for the waiting,
        // completed and active download states; the rest return true. Colors are reapplied on
        // every call, so recycled cards never keep stale ones.
        boolean handled = false;
        if(status != null) {
            logd("setUpItemStatus statusEnum=" + status + " progress=" + progress);
            SmallHoriProgressView itemProgress = (SmallHoriProgressView)convertView.findViewById(R.id.progress_view);
            if(itemProgress != null) {
                itemProgress.setProcessColor(ResUtil.getColor(R.color.blue_color));
                itemProgress.setBackgroundColor(ResUtil.getColor(R.color.background_color));
                switch(status) {
                    case DOWNLOAD_WAIT:
                        itemProgress.setProgress(0, 0);
                        itemProgress.setVisibility(View.INVISIBLE);
                        break;
                    // A finished download hides the bar but leaves it full at 100.
                    case DOWNLOAD_COMPLETED_UPDATEABLE:
                    case DOWNLOAD_COMPLETED:
                        itemProgress.setVisibility(View.INVISIBLE);
                        itemProgress.setProgress(100, 0);
                        break;
                    case DOWNLOAD_PAUSED:
                    case DOWNLOAD_START:
                    case DOWNLOAD_PROGRESS:
                        itemProgress.setVisibility(View.VISIBLE);
                        // initMode is true when a card is first filled, so the bar jumps straight
                        // to progress; live updates pass 900.
                        itemProgress.setProgress(progress, initMode ? 0 : 900);
                        break;
                    case UPDATE_CANCEL:
                    case WAIT_UPDATE:
                        itemProgress.setProgress(0, 0);
                        itemProgress.setVisibility(View.INVISIBLE);
                        handled = true;
                        break;
                    case INSTALLED:
                        itemProgress.setProgress(0, 0);
                        itemProgress.setVisibility(View.INVISIBLE);
                        handled = true;
                        break;
                    default:
                        itemProgress.setProgress(0, 0);
                        itemProgress.setVisibility(View.INVISIBLE);
                        handled = true;
                        break;
                }
            }
        }
        return handled;
    }

    private void sendChangeSelectedViewRequest(boolean isDelay) {
        logd("sendChangeSelectedViewRequest");
        // Replaces any pending request, so only the latest selection is recorded.
        mHandler.removeMessages(MSG_CHANGED_SELECTED);
        Message message = new Message();
        message.what = MSG_CHANGED_SELECTED;
        message.arg1 = mGridView.getSelectedItemPosition();
        if(isDelay) {
            mHandler.sendMessageDelayed(message, SHOW_SELECTED_VIEW_DELAY);
        }else {
            mHandler.sendMessage(message);
        }
    }

    private void selectedItemView(View view) {
        // Marks the selection as changed and cancels a pending record; the next flip or focus
        // finish schedules a delayed MSG_CHANGED_SELECTED.
        mChangedSelected = true;
        mCurrSelectedView = view;
        mHandler.removeMessages(MSG_CHANGED_SELECTED);
        if(mLastSelectedView != null) {
            mLastSelectedView = null;
        }
    }

    /**
     * 刷新headerView
     * 
     * @param v
     */
    protected void refreshHeaderView(View v) {
        ALog.y("refreshHeaderView " + v + " , " + mGridView.isFlipFinished() + "  , mLayouted:" + mLayouted);
        // The header is applied at once when no flip is running; otherwise the flag makes
        // onFinished post MSG_DATA_LIST_HEADER_CHANGED.
        tmpHeaderView = v;
        if(mGridView.isFlipFinished()) {
            doRefreshHeaderView();
        }else {
            mIsHeadviewDataLoaded.set(true); //去更新数据显示
        }
    }

    private void doRefreshHeaderView() {
        ALog.y("doRefreshHeaderView " + " tmpHeaderView" + tmpHeaderView + " , mHeaderView :" + this.mHeaderView);
        // The grid keeps the top content margin either way; its width is MATCH_PARENT with a
        // header and WRAP_CONTENT without one.
        int top_margin = getResources().getDimensionPixelOffset(R.dimen.activity_content_margin_top);
        ViewGroup.MarginLayoutParams marginPrms = new ViewGroup.MarginLayoutParams(mGridView.getLayoutParams());
        marginPrms.setMargins(0, top_margin, 0, 0);
        // Only an UpdateHeaderView is installed; old header info is cleared first so the grid
        // carries a single header.
        if(tmpHeaderView != null && tmpHeaderView instanceof UpdateHeaderView) {
            mGridView.clearHeaderViewInfo();
            mHeaderView = (UpdateHeaderView)tmpHeaderView;
            mGridView.addHeaderView(mHeaderView);
            marginPrms.width = FrameLayout.LayoutParams.MATCH_PARENT;
            initGridHeader();
            tmpHeaderView = null;
        }else {
            // If the header being removed holds the selection, the selection is reset once the
            // next layout completes.
            if(mGridView.getSelectedView() != null) {
                if(mGridView.getSelectedView() instanceof UpdateHeaderView) {
                    ALog.d(TAG, "mHeaderView has focus!");
                    setResetWhenLayouted(0); //刷新焦点到首项
                }
            }
            mGridView.removeHeaderView(mHeaderView);
            mGridView.clearHeaderViewInfo();
            marginPrms.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            mHeaderView = null;
        }
        FrameLayout.LayoutParams gvParams = new FrameLayout.LayoutParams(marginPrms);
        mGridView.setLayoutParams(gvParams);

        // Posted so focus is reinitialised on a later loop pass, after setLayoutParams has
        // requested a new layout.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mGridView.initFocused();
                mLayout.resetFocused();
            }
        });
        // Marks the deferred header change as handled, so onFinished stops posting it.
        mIsHeadviewDataLoaded.set(false); //数据处理完
    }

    private void initGridView() {
        mGridView = (AsFocusFlipHGridView)findViewById(R.id.app_list);
        mLayout.setGridView(mGridView);

        mGridView.setNumLines(ROW_NUMBER);
        mGridView.setHorizontalSpacing(ResUtil.getDimension(R.dimen.list_horizontal_spacing));
        mGridView.setStretchMode(1);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks that arrive while a focus animation is running are ignored.
                if(mFocusStoped) {
                    onListChildClick(view, position);
                }
            }
        });

        mGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                logd("onItemSelected pos=" + position);
                selectedPosition = position;
                selectedItemView(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The subclass header is added before the adapter is set; null means the grid has no
        // header.
        mHeaderView = getListHeaderView();
        if(mHeaderView != null) {
            mGridView.addHeaderView(mHeaderView);
            initGridHeader();
        }
        mAppListAdapter = new AppListAdapter();
        mGridView.setAdapter(mAppListAdapter);
        mGridView.setVerticalSpacing(20);
        mGridView.setOnFlipGridViewRunnableListener(new FlipHGridView.OnFlipRunnableListener() {

            @Override
            public void onStart() {
                // Image work pauses for the length of the flip and resumes in onFinished.
                ImageHandler.pause();
            }

            @Override
            public void onFlipItemRunnable(float outRatio, View outAniView, int position) {

            }

            @Override
            public void onFinished() {
                ALog.y("onFinished    layouted:" + mLayouted + " , mResetWhenLayouted=" + mResetWhenLayouted);
                // onFinished replays work that was deferred during the flip: recording the
                // selection, the header change and the parked data list.
                if(mChangedSelected) {
                    sendChangeSelectedViewRequest(true);
                }
                if(mIsHeadviewDataLoaded.get()) {
                    mHandler.sendEmptyMessage(MSG_DATA_LIST_HEADER_CHANGED);
                }
                if(mTempDataList != null) {
                    ALog.y("onFinished mTempDataList=" + mTempDataList);
                    mHandler.sendEmptyMessage(MSG_DATA_LIST_CHANGED);
                }
                ImageHandler.resume();
            }

        });
        mGridView.setOnFocusStateListener(new FocusStateListener() {

            @Override
            public void onFocusStart(View preFocusView, View curFocusView) {
                logd("onFocusStart");
                // Every focus move after the first one closes the click gate until onFocusFinished
                // opens it again.
                if(!isFisrtFocusAnima) {
                    mFocusStoped = false;
                }
                isFisrtFocusAnima = false;
            }

            @Override
            public void onFocusFinished(View preFocusView, View curFocusView) {
                logd("onFocusFinished");
                if(mChangedSelected) {
                    sendChangeSelectedViewRequest(true);
                }
                mFocusStoped = true;

            }
        });
        mGridView.setOnFocusFlipGridViewListener(new FocusFlipHGridView.OnFocusFlipGridViewListener() {

            @Override
            public void onOutAnimationDone() {
            }

            @Override
            public void onReachGridViewRight() {
            }

            @Override
            public void onReachGridViewLeft() {
            }

            @Override
            public void onLayoutDone(boolean init) {
                mLayouted = true;
                ALog.d(TAG, "onLayoutDone isFirst = " + init + " , mResetWhenLayouted=" + mResetWhenLayouted
                        + " ,mNextSelection=" + mNextSelection);
                // On the first layout, focus is reset and moved into the grid only when it has
                // items and no header; with a header, focus stays where mLayout puts it.
                if(init) {
                    mLayout.resetFocused();
                    if(mDataList.size() > 0 && mGridView.getHeaderViewsCount() == 0) //没有headerview才有焦点
                        mLayout.requestFocus(mGridView, View.FOCUS_DOWN);
                }
                // Keys are enabled after every layout pass, releasing the gate held since
                // creation.
                setKeyEventEnable(true);
                if(mResetWhenLayouted) {
                    mResetWhenLayouted = false;
                    if(mNextSelection >= 0) {
                        // The offset counts back from the grid's last position. For example,
                        // mNextSelection 3 gives offset 2 and selection getLastPosition() - 2,
                        // while 0 or 1 gives offset 0 and selects the last position.
                        final int offset = mNextSelection > 0 ? (mNextSelection - 1) : 0;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mGridView.setSelection(mGridView.getLastPosition() - offset);
                                mLayout.focusShow();
                            }
                        });
                        // Cleared so the same request is not applied again on a later layout.
                        mNextSelection = -1;
                    }
                    mLayout.resetFocused();
                }
            }
        });
    }

    private void initGridHeader() {
        if(mHeaderView != null) {
            // Both header listeners only log the event.
            mHeaderView.setOnItemSelectedListener(new ItemSelectedListener() {

                @Override
                public void onItemSelected(View prevView, int prevPosition, boolean isFromTouch, View curView) {
                    logd("mHeaderView onItemSelected pos=" + prevPosition + " isSelected=" + isFromTouch);
                }
            });
            mHeaderView.setOnItemClickListener(new FocusRelativeLayout.OnItemClickListener() {

                @Override
                public void onItemClick(ViewGroup parent, View focusView) {
                    logd("mHeaderView onItemClick view=" + focusView);
                }
            });

        }
    }

    /**
     * Adapter over mDataList whose getItem returns null and getItemId returns 0; it also maps each
     * rendered package name to its position for onStatusChanged.
     */
    private class AppListAdapter extends BaseAdapter {
        private HashMap<String, Integer> mAppListItemIndexMap = new HashMap<String, Integer>();

        @Override
        public int getCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View child = null;
            try {
                // The package name is mapped to this position for onStatusChanged.
                T data = mDataList.get(position);
                child = onGetChildView(convertView, data, position);
                // Stored after the card is built; if two items share a package name, the position
                // rendered last wins.
                mAppListItemIndexMap.put(data.getPkName(), position);
            } catch(IndexOutOfBoundsException e) {
                // A position beyond the current list, which can happen after the list shrinks, is
                // logged and answered with a blank inflated card.
                Log.e(TAG, "FirstPosition = " + mGridView.getFirstPosition() + ", size = " + mDataList.size() + ", position = " + position + ",e = " + e.getMessage());
                child = getLayoutInflater().inflate(R.layout.app_info_card, null);
            }
            return child;
        }

        public void clearMap() {
            mAppListItemIndexMap.clear();
        }

        /**
         * Returns -1 for a package that has not been rendered since the last clearMap.
         */
        public int getItemViewIndex(String pkName) {
            Integer index = mAppListItemIndexMap.get(pkName);
            return index != null ? index.intValue() : -1;
        }

    }

}
