/*
 * Shows the user's installed and downloading apps in a grid, with an "update all" header, an app
 * count, a storage bar and a popup of actions for the chosen card. On resume, until one load has
 * succeeded, the activity requests the list from DataMgr. The result comes back through a listener
 * that holds only a weak reference, and is merged into mDataList before the grid, count and
 * storage bar are redrawn. Later status events from the base class edit mDataList in
 * onStatusChanged, which redraws only once the first load is done. Separately, UpdateMgr count
 * callbacks drive the header through setUpdateHeaderView.
 */
package com.yunos.tv.appstore.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.statistic.CT;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.AbsBaseAppListActivity;
import com.yunos.tv.appstore.adapter.SyncLocalAppList;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.DataMgr;
import com.yunos.tv.appstore.business.OperatorSupporter;
import com.yunos.tv.appstore.business.UpdateMgr;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.UiUtil;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.appstore.widget.AppInfoCardLayout;
import com.yunos.tv.appstore.widget.CardOperationView;
import com.yunos.tv.appstore.widget.MemUsageBar;
import com.yunos.tv.appstore.widget.UpdateHeaderView;
import com.yunos.tv.as.lib.ALog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Properties;

public class AppManageActivity extends AbsBaseAppListActivity<ListAppInfo> {
    private final String TAG = "AppManageActivity";

    protected LayoutInflater mInflater;

    /**
     * Single backing list for the grid. Grid positions are one higher than indexes in this list
     * whenever the grid has a header view.
     */
    protected SyncLocalAppList mDataList;

    /**
     * 应用总数
     */
    private TextView mAppCount;

    /**
     * 存储信息区域
     */
    private LinearLayout mMemUsageLayout;

    /**
     * 存储信息条
     */
    private MemUsageBar mMemUsageBar;

    /**
     * 存储信息
     */
    private TextView mMemUsageText;

    protected boolean hasHeader = true;

    /**
     * 应用市场简介
     */
    private TextView appMarketDesc;

    /**
     * Set only after a successful load. It decides whether onResume requests again and whether
     * onStatusChanged redraws. A failed load leaves it false, so the next resume retries.
     */
    private boolean mIsDataLoaded = false;

    private Handler mHandler = new Handler();

    /**
     * At most one popup at a time; null when none is showing. Both dismissOperationView and the
     * popup's own dismiss listener reset it to null.
     */
    PopupWindow mOperationWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(this);
        mAppCount = (TextView) findViewById(R.id.app_count);
        mMemUsageLayout = (LinearLayout) findViewById(R.id.mem_bar_layout);
        mMemUsageBar = (MemUsageBar) findViewById(R.id.usage_bar);
        mMemUsageText = (TextView) findViewById(R.id.mem_bar_text);
        // Created before any request, so the load callback and status events always have a list to
        // write into.
        mDataList = new SyncLocalAppList(SyncLocalAppList.APP_STATUS_COMPARATOR);
        mDataList.setFilter(SyncLocalAppList.SYSTEM_APP_FILTER);
        initAppMarketDesc();
        setKeyEventEnable(false);
        // Registers before refreshUpdateHeaderStatus reads the current counts, so the header
        // starts correct and is then kept current by callbacks.
        registerUpdateListenner();
        mLayout.requestFocus();

        refreshUpdateHeaderStatus();

    }

    /**
     * Uses the format string without the WeChat contact when that contact is empty; otherwise uses
     * the one that includes it.
     */
    private void initAppMarketDesc() {
        appMarketDesc = (TextView) findViewById(R.id.appmarket_desc);
        String version = SystemUtil.getVersionName();
        String email = SystemUtil.getConactEmail();
        String weiXin = SystemUtil.getConactWeiXin();
        if (TextUtils.isEmpty(weiXin)) {
            appMarketDesc.setText(getResources().getString(R.string.app_market_desc_nowx, version,
                    email));
        } else {
            appMarketDesc.setText(getResources().getString(R.string.app_market_desc, version,
                    email, weiXin));
        }
    }

    @Override
    protected void onResume() {
        // Loads only until one load has succeeded; after that, status events keep the list
        // current.
        if (!mIsDataLoaded) {
            doRequest();
        }
        super.onResume();

        UpdatePageProperties();
    }

    @Override
    protected void onPause() {
        // Closes the action popup so it does not outlive the visible page.
        dismissOperationView();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending handler work before unregistering from UpdateMgr, so nothing queued runs
        // after destroy.
        mHandler.removeCallbacksAndMessages(null);
        unregisterUpdateListenner();
        super.onDestroy();
    }

    @Override
    protected void doRequest() {
        showLoadding();
        hideFocus();
        // The listener holds only a weak reference, so a slow request does not keep a finished
        // activity alive.
        DataMgr.getInstance().requestManage(
                new _ManageListDataIDataRequestListener(
                        new WeakReference<AppManageActivity>(AppManageActivity.this)));
    }

    /**
     * Failures are ignored here, so the loading state stays and mIsDataLoaded remains false. On
     * success the result is merged into mDataList rather than assigned, so entries that
     * onStatusChanged added before the load returned stay in the list.
     */
    private void onDataLoadComplete(boolean success, List<ListAppInfo> result,
            AppstoreException e) {
        if (success) {
            Log.d(TAG, "manage-page : " + success + " , result :" + result.size());
            if (mDataList != null) {
                mDataList.addAllWithoutReplace(result);
                setDataList(mDataList.getList());
                setAppCount(mDataList.size());
                setMemUsage();
                mIsDataLoaded = true;
            }
        }
    }

    protected void setAppCount(int count) {
        mAppCount.setText(getResources().getString(R.string.app_count, count));
        showView(mAppCount);
    }

    /**
     * Computes the used share from the bar's totals. For example, a total of 8 GB with 2 GB free
     * gives 6 GB used and an entry of 0.75, while the text shows the 2 GB free. The cast to float
     * keeps the division from truncating to zero.
     */
    protected void setMemUsage() {
        long totalSize = mMemUsageBar.getTotalSize();
        long usedSize = totalSize - mMemUsageBar.getFreeSize();
        mMemUsageBar.clear();
        mMemUsageBar.addEntry((float) usedSize / totalSize,
                ResUtil.getColor(R.color.blue_color));
        mMemUsageText.setText("可用空间" + " " + mMemUsageBar.getSizeString(totalSize - usedSize));
        showView(mMemUsageLayout);
        // commit comes after clear and addEntry so the bar is drawn with the new entries.
        mMemUsageBar.commit();
    }

    private TextView mUpdateallCountText;

    private TextView mUpdateallDesc;

    private TextView mUpdateallCountDesc;

    private ImageView mUpdateallIcon;

    /**
     * The header and its child views are bound in getListHeaderView. They are null until the base
     * class calls it.
     */
    protected UpdateHeaderView mHeaderView;

    @Override
    protected FocusRelativeLayout getListHeaderView() {
        mHeaderView = (UpdateHeaderView) LayoutInflater.from(AppManageActivity.this).inflate(
                R.layout.update_header, null);
        mUpdateallCountText = (TextView) mHeaderView.findViewById(R.id.updateall_count);
        mUpdateallDesc = (TextView) mHeaderView.findViewById(R.id.updateall_desc);
        mUpdateallCountDesc = (TextView) mHeaderView.findViewById(R.id.updateall_count_desc);
        mUpdateallIcon = (ImageView) mHeaderView.findViewById(R.id.updateall_icon);
        mHeaderView.setOnItemClickListener(new UpdateHeaderView.OnItemClickListener() {

            @Override
            public void onItemClick() {
                // Clicks are ignored while the header is not clickable, which is the case during
                // updating and after the finished state is shown.
                if (mHeaderView.isClickable()) {
                    UserTrackHelper.ctrlClicked(CT.Button, "myapp_p_0_一键更新");
                    OperatorSupporter.updateAll(null, getDynamicPageName());
                }
            }
        });
        return mHeaderView;
    }

    /**
     * Guards onUpadating so repeated count callbacks during an update do not restart the rotation
     * animation. It is cleared again by the finished state and by a positive pending count.
     */
    boolean isShowUpdating = false;

    /**
     * Finished state: the header cannot be clicked, the spin stops, the done icon is shown and
     * both count views are hidden.
     */
    protected void onUpdateFinished() {
        isShowUpdating = false;
        mHeaderView.setClickable(false);
        mUpdateallIcon.clearAnimation();
        mUpdateallIcon.setImageResource(R.drawable.upda_done);
        mUpdateallDesc.setText(R.string.my_app_list_update_complete);
        hideView(mUpdateallCountText);
        hideView(mUpdateallCountDesc);
    }

    protected void onUpadating() {
        if (!isShowUpdating) {
            isShowUpdating = true;
            mHeaderView.setClickable(false);
            mUpdateallDesc.setText(R.string.my_app_list_update_all);
            mUpdateallIcon.setImageResource(R.drawable.upda_icn);
            Animation operatingAnim = AnimationUtils.loadAnimation(ASApplication.getInstance(),
                    R.anim.view_rotate);
            // A linear interpolator gives the rotation a constant speed.
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            // Clears any running animation first, so only one rotation runs on the icon.
            mUpdateallIcon.clearAnimation();
            mUpdateallIcon.startAnimation(operatingAnim);
        }
    }

    protected void registerUpdateListenner() {
        UpdateMgr.getInstance().registerCallback(MUpdateCountComputer(), mStatusChangedListener);
    }

    protected void unregisterUpdateListenner() {
        UpdateMgr.getInstance().unreigsterCallack(MUpdateCountComputer());
    }

    /**
     * The same key is used to register, unregister and read counts. Overriding this method changes
     * which apps the header counts.
     */
    protected UpdateMgr.DataComputer MUpdateCountComputer() {
        return UpdateMgr.MANAGE_ALL;
    }

    protected void refreshUpdateHeaderStatus() {
        int count = UpdateMgr.getInstance().getCount(MUpdateCountComputer());
        int updatingCount = UpdateMgr.getInstance().getUpdatingCount(MUpdateCountComputer());
        // With nothing pending and nothing updating, the header view is passed as null to
        // refreshHeaderView instead of showing the finished state.
        if (count == 0 && updatingCount == 0) {
            refreshHeaderView(null);
        } else {
            setUpdateHeaderView(count, updatingCount);
        }
    }

    /**
     * Chooses one of three states: pending updates (clickable), nothing pending and nothing
     * updating (finished, and it returns early), or only updates in progress (spinning). The badge
     * shows count plus updatingCount, capped at 99+. For example, 80 pending and 25 updating make
     * 105, shown as "99+", while 3 and 2 show "5".
     */
    protected void setUpdateHeaderView(int count, int updatingCount) {
        Log.d(TAG, " ------------ > setUpdateBtnView count-" + count + " , updateCount-"
                + updatingCount);

        if (count > 0) {
            isShowUpdating = false;
            mUpdateallDesc.setText(ResUtil.getString(R.string.my_app_list_update_all));
            mHeaderView.setClickable(true);
            mUpdateallIcon.clearAnimation();
            mUpdateallIcon.setImageResource(R.drawable.upda_icn);
        } else if (updatingCount == 0) {
            onUpdateFinished();
            return;
        } else {
            onUpadating();
        }
        showView(mUpdateallCountText);
        showView(mUpdateallCountDesc);
        String countTextString = "";
        // The cap applies to the sum, not to either count alone.
        if (count + updatingCount > 99) {
            countTextString = String.format(getResources().getString(R.string.updateall_count),
                    "99+");
            mUpdateallCountText.setText("99+");
        } else {
            countTextString = String.format(getResources().getString(R.string.updateall_count),
                    count + updatingCount);
            mUpdateallCountText.setText(String.valueOf(count + updatingCount));
        }
        mUpdateallCountDesc.setText(countTextString);
    }

    @Override
    protected View onGetChildView(View view, ListAppInfo data, int pos) {
        ALog.d(TAG, "AppManageActivity.onGetChildView  pos:" + pos + " , data-" + data.getName()
                + " , " + data.getStatus());
        AppInfoCardLayout itemView;
        if (view == null) {
            view = mInflater.inflate(R.layout.app_manage_card, null);
        }
        itemView = (AppInfoCardLayout) view;

        UiUtil.showAppIcon(data, itemView);

        TextView nameView = (TextView) itemView.findViewById(R.id.app_name);
        nameView.setText(data.getName());
        showView(nameView);

        TextView sizeView = (TextView) itemView.findViewById(R.id.app_size);
        // A null size or version shows only the label, with nothing after it.
        sizeView.setText("大小：" + (data.getSize() != null ? data.getSize() : ""));
        showView(sizeView);

        TextView versionView = (TextView) itemView.findViewById(R.id.app_version);
        versionView.setText("版本：" + (data.getVersionName() != null ? data.getVersionName() : ""));
        showView(versionView);

        int progress = 0;
        if (data.getStatus() == AppStatusEnum.DOWNLOAD_PROGRESS) {
            progress = DownloadHelper.getProgress(data.getPkName());
        }
        setUpItemStatus(data.getStatus(), itemView, progress, true);
        setUpItemProgress(data.getStatus(), itemView, progress, true);
        return itemView;
    }

    @Override
    protected String getListTitle() {
        return getString(R.string.app_manage);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_manage;
    }

    /**
     * pos counts the header when there is one. With a header, pos 1 maps to index 0 of mDataList.
     * An empty list ignores the click.
     */
    @Override
    protected void onListChildClick(View view, int pos) {
        if (mDataList == null || mDataList.size() == 0)
            return;

        int position = pos;
        if (mGridView.getHeaderViewsCount() > 0) {
            position--;
        }

        ListAppInfo info = mDataList.get(position);

        if (info != null) {
            ALog.y("manage-app-page.onListChildClick  pos :" + pos);
            // The grid position, which includes the header, is handed to the popup.
            // onStatusChanged subtracts the header again when it checks the popup.
            startOperationView(view, info, pos);
        }
    }

    /**
     * Each status updates mDataList in its own way. Cases that only change an existing entry's
     * status return early after super, so there is no full redraw. Cases that add or remove
     * entries fall through to the redraw at the end, which happens only once the first load is
     * done.
     */
    @Override
    public void onStatusChanged(AppStatus info) {
        Log.d(TAG, "manage-page onStatusChanged " + info.getPackageName() + " ----"
                + info.getStatus() + " , " + mDataList.size());
        String packageName = info.getPackageName();
        switch (info.getStatus()) {
        case WAIT_UPDATE:
        case DOWNLOAD_COMPLETED:
            // These states are expected to carry a DownloadingAppInfo; any other type fails the
            // cast.
            mDataList.addOrUpdate((DownloadingAppInfo) info.getAppInfo());
            super.onStatusChanged(info);
            break;
        case UPDATE_CANCEL:
            mDataList.updateStatus(packageName, info.getStatus());
            super.onStatusChanged(info);
            return;
        case DOWNLOAD_PAUSED:
        case DOWNLOAD_START:
        case DOWNLOAD_WAIT:
            // An unknown package is added and the full list is redrawn without calling super. A
            // known package is updated in place and handled by super alone.
            int index = mDataList.indexOf(packageName);
            if (index == -1) {
                mDataList.addOrUpdate((DownloadingAppInfo) info.getAppInfo());
            } else {
                mDataList.updateStatus(packageName, info.getStatus());
                super.onStatusChanged(info);
                return;
            }
            break;
        case INSTALLED:
            InstalledAppInfo installedAppInfo = (InstalledAppInfo) info.getAppInfo();
            mDataList.addOrUpdate(installedAppInfo);
            super.onStatusChanged(info);
            break;
        case DOWNLOAD_PROGRESS:
            // Same split as above, but the in-place update also stores the progress value from the
            // event.
            int index1 = mDataList.indexOf(packageName);
            logd("manage-page  DOWNLOAD_PROGRESS  index:" + index1);
            if (index1 == -1) {
                mDataList.addOrUpdate((DownloadingAppInfo) info.getAppInfo());
            } else {
                mDataList.updateStatus(packageName, AppStatusEnum.DOWNLOAD_PROGRESS,
                        info.getProgress());
                super.onStatusChanged(info);
                return;
            }
            break;
        case DOWNLOAD_ERROR:
        case DOWNLOAD_CANCEL:
        case UNINSTALL_SUCCEED:
        case UNKNOWN:
            // Only packages that are already listed are removed, so events for other packages
            // leave the grid and its focus alone.
            if (mDataList.indexOf(packageName) >= 0) {
                removeFromList(packageName);
            }
            break;
        default:
            break;
        }
        logd("manage-page onStatusChanged after " + mDataList.size() + ",mIsDataLoaded-"
                + mIsDataLoaded);
        // Before the first load, events only edit mDataList; nothing is drawn until the load
        // completes.
        if (mIsDataLoaded) {
            if (mOperationWindow != null && mOperationWindow.getContentView() != null) {
                CardOperationView view = (CardOperationView) mOperationWindow.getContentView();
                // Converts the popup's stored grid position back to a list index.
                int pos = view.getCurrentPos() - (mGridView.getHeaderViewsCount() > 0 ? 1 : 0);
                String oldName = view.getPackageName();
                AppStatusEnum oldState = view.getCurrentState();

                // Closes the popup when its position is now past the end, holds another package,
                // or holds a different status. For example, a popup at index 4 after the list
                // shrinks to 4 entries is dismissed.
                if (mDataList.size() <= pos
                        || !mDataList.getList().get(pos).getPackageName().equals(oldName)
                        || mDataList.getList().get(pos).getStatus() != oldState) {
                    dismissOperationView();
                }
            }

            setDataList(mDataList.getList());
            setAppCount(mDataList.size());
            setMemUsage();
        }
    }

    /**
     * Reads the grid's visible window and selection before removing the package, then decides
     * where focus lands. All positions are turned into list indexes by subtracting startP.
     * firstPosition is shifted only when the first visible child is not the header. offset is the
     * number of entries after the selected one before removal: 12 entries with 9 selected give
     * offset 2.
     */
    private void removeFromList(String packageName) {
        Log.d("TAG", "removeFromList " + packageName);
        int dataCount = mDataList.size();
        int startP = mGridView.getHeaderViewsCount() > 0 ? 1 : 0;
        int lastPosition = mGridView.getLastPosition() - startP;
        int firstPosition = mGridView.getFirstPosition();
        if (startP > 0 && !(mGridView.getFirstChild() instanceof UpdateHeaderView))
            firstPosition -= startP;
        int selected = mGridView.getSelectedItemPosition() - startP;
        int childCount = lastPosition - firstPosition + 1;

        int removed = mDataList.remove(packageName);
        int offset = dataCount - selected - 1;

        int nextP = -1;

        Log.d("AppManageActivity", "dataCount=" + dataCount + ", firstPosition=" + firstPosition
                + ", lastPosition=" + lastPosition + ", selected=" + selected);

        // remove returns -1 when the package is absent, and then nothing about focus changes.
        if (removed != -1) {
            // A scrolled window showing 10 children, with the selection within the last three
            // entries, moves the selection to the grid's last position and keeps offset for the
            // reset.
            if (firstPosition != 0 && childCount == 10 && offset > 0 && offset <= 3) {
                Log.d("AppManageActivity", "selected is special position");
                // 1.在窗口的一开始，移动到最后元素
                // lastchild is focused move focus to last item
                nextP = offset;

                mLayout.focusHide();
                mGridView.setSelection(mGridView.getLastPosition());

            }
            // 2.当移动到下一个窗口时，选中条目
            // 显示结构是 (10)(20)(a)(a)(a)(b)(b)(b)(c)(c)(10)(10)(10) ；a表示需要跳转到10
            // ，b表示跳转到20
            if (nextP == -1
                    && childCount % 3 == 1
                    && ((startP > 0 && dataCount > 6 && selected >= 3) || (startP == 0
                            && dataCount > 9 && selected >= 6))) {
                Log.d("AppManageActivity", "selected is fliping position");
                // With exactly 10 entries and the last one selected, the selection steps back one
                // before the reset.
                if (dataCount == 10 && selected == dataCount - 1) {
                    mGridView.setSelection(mGridView.getLastPosition() - 1);

                }
                nextP = offset;
                mLayout.focusHide();
            }

            // 3.当移动到最后item时,定位选中到之前的item
            if (nextP == -1 && selected == dataCount - 1 && selected > 0) {
                Log.d("AppManageActivity", "selected is last position");
                mGridView.setSelection(mGridView.getLastPosition() - 1);
            }

            // nextP stays -1 unless the first or second case set it to offset.
            setResetWhenLayouted(nextP);
        }

    }

    @Override
    protected String getTag() {
        return TAG;
    }

    // 用户统计：更新页面属性
    private void UpdatePageProperties() {
        if (UserTrackHelper.USERTRACK_ENABLE) {
            Properties properties = new Properties();
            UserTrackHelper.updatePageProperties(this, properties);
        }
    }

    /**
     * 加载我的应用数据的回调
     */
    private static class _ManageListDataIDataRequestListener implements
            DataMgr.IDataRequestListener<List<ListAppInfo>> {

        private final WeakReference<AppManageActivity> ref;

        public _ManageListDataIDataRequestListener(
                WeakReference<AppManageActivity> appListActivityWeakReference) {
            super();
            ref = appListActivityWeakReference;
        }

        /**
         * When the activity is gone, the data is dropped and true is returned whatever resultFlg
         * was. Otherwise the data is forwarded and resultFlg is returned unchanged.
         */
        @Override
        public boolean onRequestDone(boolean resultFlg, final List<ListAppInfo> data,
                final AppstoreException e) {
            boolean result = resultFlg;
            final AppManageActivity activity = ref.get();
            if (activity == null) {
                result = true;
            } else {
                activity.onDataLoadComplete(result, data, e);
            }
            return result;
        }
    }

    /**
     * Sets the field to null after dismissing so later status checks see no popup.
     */
    private void dismissOperationView() {
        if (mOperationWindow != null) {
            mOperationWindow.dismiss();
            mOperationWindow = null;
        }
    }

    /**
     * Closes any existing popup first, so there is never more than one. Apps waiting for an update
     * or with a cancelled update get the layout with the update action. The y offset of minus the
     * card's height places the popup over the card instead of below it.
     */
    private void startOperationView(View view, ListAppInfo info, int pos) {
        if (info != null) {
            dismissOperationView();

            CardOperationView operationView = null;
            if (info.getStatus() == AppStatusEnum.WAIT_UPDATE
                    || info.getStatus() == AppStatusEnum.UPDATE_CANCEL) {
                operationView = (CardOperationView) LayoutInflater.from(this).inflate(
                        R.layout.item_selected_popup_updateable, null);
            } else {
                operationView = (CardOperationView) LayoutInflater.from(this).inflate(
                        R.layout.item_selected_popup, null);
            }
            mOperationWindow = new PopupWindow(operationView,
                    ResUtil.getDimension(R.dimen.card_operation_w),
                    ResUtil.getDimension(R.dimen.card_operation_h));
            mOperationWindow.setOutsideTouchable(false);
            // The popup takes focus, so key input goes to its actions while it is open.
            mOperationWindow.setFocusable(true);
            // Clears the field however the popup is closed, not only through dismissOperationView.
            mOperationWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    mOperationWindow = null;
                }
            });
            operationView.setParams(mOperationWindow, info, pos, getDynamicPageName());
            mOperationWindow.showAsDropDown(view, 1, -view.getHeight());
        }
    }

    @Override
    public String getDynamicPageName() {
        // Fixed page name, used in the "update all" call and passed to each popup.
        return "my_app";
    }

    /**
     * Only count changes matter here; each change redraws the header with the new pending and
     * updating counts.
     */
    protected UpdateMgr.IUpdateStatusChangedListener mStatusChangedListener = new UpdateMgr.IUpdateStatusChangedListener() {

        @Override
        public void onUpdateDone() {
        }

        @Override
        public void onCountChanged(int count, int updateCount) {
            setUpdateHeaderView(count, updateCount);
        }
    };

}
