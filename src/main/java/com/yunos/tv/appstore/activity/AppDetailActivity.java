/*
 * Shows the details of one app, identified by the package name passed in the launching Intent, on
 * a focus-driven TV layout. onCreate builds the static views, registers for network and app-status
 * callbacks and calls doRequest. The detail result comes back through a weakly held listener into
 * onDataLoadComplete, which fills in the info card, the screenshot list and the recommendation
 * rows. Status callbacks then keep the action button's label and progress in sync. Key input other
 * than Back stays blocked until MyHandler, polling every 30 ms, sees the detail load finish.
 */
package com.yunos.tv.appstore.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.base.net.NetworkManager;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.taobao.statistic.CT;
import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.focus.FocusPositionManager;
import com.yunos.tv.app.widget.focus.FocusScrollerRelativeLayout;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.app.widget.focus.listener.OnScrollListener;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.ASBaseActivity;
import com.yunos.tv.appstore.AsConfig;
import com.yunos.tv.appstore.adapter.DetailShotListAdapter;
import com.yunos.tv.appstore.adapter.entity.AppInfoViewHolder;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.business.OperatorSupporter;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.widget.ASFocusFrameLayout;
import com.yunos.tv.appstore.widget.ASRoundedImageView;
import com.yunos.tv.appstore.widget.AppInfoCardLayout;
import com.yunos.tv.appstore.widget.AppShotDisplayView;
import com.yunos.tv.appstore.widget.HoriProgressView;
import com.yunos.tv.appstore.widget.ShotFocusListView;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.ValueUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App detail Activity
 */
public class AppDetailActivity extends ASBaseActivity
        implements AppStatusManager.IAppStatusChangeListener, NetworkManager.INetworkListener{
    private static final String TAG = "AppDetailActivity";

    /**
     * Intent extra keys read in onCreate; callers put the package to show and a display name used
     * only for tracking properties.
     */
    public static final String KEY_PKNAME = "packageName";
    public static final String KEY_APPNAME = "appName";

    /**
     * Number of screenshots that fit without scrolling; the scroll arrows are enabled only when
     * the list is longer than this.
     */
    private static final int SHOT_LIST_ROWS = 3;

    private ShotFocusListView mShotListView;
    private DetailShotListAdapter mShotListAdapter;

    private _DetailData mDetailData;
    private String mPackageName;

    /**
     * Description line counts: 3 lines when peripheral icons share the card, 5 lines when they
     * don't. The 3 also caps how many peripheral items are inflated.
     */
    private static final int TEXT_LINES_WITH_IMG = 3;
    private static final int TEXT_LINES_NO_IMG = 5;

    private HoriProgressView mProgressView;
    /**
     * Last status applied by setAppStatus; actionAppInfoViewClick reads it to decide whether a
     * click opens, cancels or downloads.
     */
    private AppStatusEnum mCurrentStatus;

    private ASFocusFrameLayout mAppInfoView;

    private String mAppName;
    private Handler mHandler;
    /**
     * True when a detail request should be (re)issued on the next network-connected callback;
     * doRequest clears it and a network-error result sets it again.
     */
    private boolean mNeedRequest = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The handler holds the activity weakly so that delayed poll messages don't keep a
        // finished activity alive.
        mHandler = new MyHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            mPackageName = intent.getStringExtra(KEY_PKNAME);
            mAppName = intent.getStringExtra(KEY_APPNAME);
        }

        // Views must exist before doRequest, because the result callback and the status callbacks
        // write into them.
        initUI();
        NetworkManager.instance().registerStateChangedListener(this);
        AppStatusManager.getInstance().registerListener(this);

        // Starts the first load and the 30 ms readiness poll that unlocks key input.
        doRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking properties are refreshed on each resume, not only on creation.
        UpdatePageProperties();
    }

    private FocusPositionManager mLayout;
    private FocusScrollerRelativeLayout mScrollLayout;

    private void initUI() {
        mLayout = (FocusPositionManager) findViewById(R.id.detail_wrap);
        mScrollLayout = (FocusScrollerRelativeLayout) findViewById(R.id.view_container);
        mAppInfoView = (ASFocusFrameLayout) findViewById(R.id.app_info_container);
        initFocusPadding();

        mShotListView = (ShotFocusListView) findViewById(R.id.list_shot);
        mShotListView.setAutoSearch(true);

        // The progress bitmap comes from the shared drawable cache; the cast assumes that resource
        // is a BitmapDrawable.
        BitmapDrawable processBitmapDrawable = (BitmapDrawable) LocalResManager.instance().getCachedDrawable(R.drawable.processbar_hori_process);

        mProgressView = (HoriProgressView) findViewById(R.id.action_button);
        mProgressView.setProcessBitmap(processBitmapDrawable.getBitmap());
        mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.detail_btn));

        mLayout.setSelector(new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable()));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenW = dm.widthPixels;
        // The scroller keeps focus centered horizontally, e.g. a 1920 px wide screen gives a
        // center x of 960.
        mScrollLayout.setCenter(screenW / 2, 0);

        mScrollLayout.getParams().getFocusParams().setFocusFrameRate(AsConfig.focusFrameRate);
        mScrollLayout.getParams().getScaleParams().setScaleFrameRate(AsConfig.scaleFrameRate);

        // The info block stays hidden until buildAppInfoView has data to show.
        findViewById(R.id.app_info_views).setVisibility(View.GONE);
        mLayout.requestFocus();
    }

    private void initFocusPadding() {
        int left = ResUtil.getDimension(R.dimen.focus_left_padding);
        int top = ResUtil.getDimension(R.dimen.focus_top_padding);
        int right = ResUtil.getDimension(R.dimen.focus_right_padding);
        int bottom = ResUtil.getDimension(R.dimen.focus_bottom_padding);
        // Padding is applied by hand so that the focus frame drawn around the info card is inset
        // by the dimension values.
        mAppInfoView.setManualPadding(left, top, right, bottom);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Retries the detail request after reconnecting, but only when no request is pending and the
     * last one failed with a network error (or none has run).
     */
    @Override
    public void onNetworkChanged(boolean networkConnected,
            NetConnectionType lastType, NetConnectionType currentType) {
        if (networkConnected && mNeedRequest) {
            doRequest();
        }
    }

    /**
     * Status events for other packages are ignored, as are all events that arrive before detail
     * data has loaded, since the package to match comes from mDetailData.
     */
    @Override
    public void onStatusChanged(AppStatus info) {
        if (mDetailData != null) {
            Log.d(TAG, "onStatusChanged: "+ info.getPackageName() + " , " + info.getStatus() + " curPackageName: "+ mDetailData.packageName);
            if (info.getPackageName().equals(mDetailData.packageName)) {
                AppStatusEnum statusEnum = info.getStatus();
                setAppStatus(statusEnum, info.getProgress());
            }
        }
    }

    /**
     * mIsInited gates key dispatch and is written from the handler. isRecDataInited starts true
     * and this class never assigns it afterwards, so readiness in practice depends only on
     * isDetailInited.
     */
    private AtomicBoolean mIsInited = new AtomicBoolean(false);
    private boolean isDetailInited = false;
    private boolean isRecDataInited = true;

    /**
     * Polls readiness: each message checks both flags and, while either is false, re-posts itself
     * 30 ms later. Once both are true it enables keys and stops re-posting.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AppDetailActivity> mOuter;

        public MyHandler(AppDetailActivity detail) {
            mOuter = new WeakReference<>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            AppDetailActivity detail = mOuter.get();
            if (detail != null) {
                if (detail.isDetailInited && detail.isRecDataInited) {
                    detail.setKeyEventEnable(true);
                } else {
                    sendEmptyMessageDelayed(0, 30);
                }
            }
        }
    }

    /**
     * Flips the key gate and, when detail data exists, shows the focus frame that showNotDataView
     * hides on failure.
     */
    private void setKeyEventEnable(boolean ennabale) {
        mIsInited.set(ennabale);
        if (mDetailData != null) {
            mLayout.focusShow();
        }
    }

    /**
     * The first press of Back or Escape always finishes the activity, even before loading ends.
     * All other keys, and repeats from a held Back, are consumed and dropped until mIsInited is
     * true, then passed to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                   || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)
                && event.getRepeatCount() == 0) {
            finish();
        } else if(mIsInited.get()) {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Clears mNeedRequest before issuing the call, so a network callback arriving meanwhile
     * doesn't start a duplicate request. The listener gets only a weak reference to this activity.
     */
    private void doRequest() {
        showLoadding();
        mNeedRequest = false;
        ALog.d(TAG, "doRequest, packageName: " + mPackageName);
        DataMgr.getInstance().detail(null, mPackageName, new _DetailDataIDataRequestListener(new WeakReference<>(this)));

        // Each request restarts the readiness poll; it ends once onDataLoadComplete sets
        // isDetailInited.
        mHandler.sendEmptyMessageDelayed(0, 30);
    }

    private static class _DetailDataIDataRequestListener implements DataMgr.IDataRequestListener<_DetailData> {

        private final WeakReference<AppDetailActivity> ref;

        public _DetailDataIDataRequestListener(WeakReference<AppDetailActivity> appDetailActivityWeakReference) {
            this.ref = appDetailActivityWeakReference;
        }

        /**
         * Forwards the result to the activity if it is still alive. When the activity has been
         * collected, it reports true no matter the outcome. Otherwise it returns the request's own
         * success flag.
         */
        @Override
        public boolean onRequestDone(boolean success, _DetailData result,
                AppstoreException e) {

            AppDetailActivity activity = ref.get();
            if (null==activity) {
                success= true;
            } else {
                activity.onDataLoadComplete(success, result, e);
            }

            return success;
        }
    }

    private boolean isRecycle = false;

    /**
     * Handles both outcomes of the detail request. Once recycle has run it returns at once, so a
     * late reply after onDestroy touches no views. Success needs a non-null result. On failure
     * only NETWORK_ERROR re-arms mNeedRequest for a retry on reconnect, and other errors leave the
     * error view shown. Either way, the loading view is hidden and isDetailInited is set, which
     * lets the handler poll unlock keys.
     */
    private void onDataLoadComplete(boolean success, _DetailData result, AppstoreException e) {
        if (isRecycle){
            ALog.d(TAG, "recycle has been done");
            return;
        }

        ALog.d(TAG, "success: "+ success + " result: " + result);
        if (success && result != null) {
            mDetailData = result;
            onDetailRequestSuccess();
        } else {
            Log.d(TAG, "error code: " + e.getAppstoreErrorCode());

            if (e.getAppstoreErrorCode() == AppstoreResultCode.NETWORK_ERROR) {
                mNeedRequest = true;
            }
            showNotDataView();
        }

        hideLoadding();
        isDetailInited = true;
    }

    /**
     * Silently skips the build if any core view is gone. The three builders run before the
     * scroller is made visible and the layout is refreshed, so focus positions are measured on the
     * filled-in views.
     */
    private void onDetailRequestSuccess() {
        if (mShotListView == null || mScrollLayout == null || mLayout == null) {
            return;
        }
        buildAppInfoView();

        buildShotListview();

        buildRecommendView();

        mScrollLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.error_view).setVisibility(View.GONE);
        refreshLayout();
        mLayout.focusShow();

    }



    /**
     * Fills the info card from mDetailData and sets the action button from the package's current
     * status with zero progress. When appScore doesn't parse as a float, the rating falls back to
     * 5, e.g. an empty or "n/a" score shows five stars. The description length depends on whether
     * peripherals are shown.
     */
    private void buildAppInfoView() {
        String appName = "";
        float rating = 5;
        String downloadTimes = "";
        String size = "";
        String version = "";
        String developer = "";
        String iconUril = "";
        ArrayList<_DetailData.Peripheral> perList = null;

        if (mDetailData != null) {
            findViewById(R.id.app_info_views).setVisibility(View.VISIBLE);
            findViewById(R.id.detail_loadding).setVisibility(View.GONE);

            appName = mDetailData.appName;
            try {
                rating = Float.parseFloat(mDetailData.appScore);
            } catch (NumberFormatException e) {
                ALog.d(TAG, e.getLocalizedMessage());
            }
            downloadTimes = mDetailData.downloadTimes;
            size = mDetailData.appSize;
            version = mDetailData.appVersion;
            developer = mDetailData.developer;
            iconUril = mDetailData.appIcon;

            perList = mDetailData.peripheralList;

            // The button starts from the status the status manager already holds, so an app
            // already installed or downloading shows the right label before any status callback
            // arrives.
            mCurrentStatus = AppStatusManager.getCurrentStatus(mDetailData.packageName);
            setAppStatus(mCurrentStatus, 0);
        }

        TextView nameView = (TextView) findViewById(R.id.app_name);
        nameView.setText(appName);

        final ASRoundedImageView imageView = (ASRoundedImageView) mAppInfoView.findViewById(R.id.app_icon);
        // The icon loads asynchronously; a null result leaves the view unchanged.
        ImageHandler.display(ImageOptions.createImgParam(iconUril), new OnImageLoadListener(){
            @Override
            public void onLoadComplete(View view, LoadResult result,
                    ImageLoadParam param) {
                if (null==imageView || null == result) {
                    return;
                }
                imageView.setImageBitmap(result.bitmap);
            }

            @Override
            public void onLoadFail(View view, ImageLoadParam param) {
                ALog.d(TAG, "load appInfoIcon fail");
                super.onLoadFail(view, param);
            }
        });

        RatingBar ratingBar = (RatingBar) mAppInfoView.findViewById(R.id.ratingbar);
        ratingBar.setRating(rating);
        TextView downloadtimesView = (TextView) mAppInfoView.findViewById(R.id.download_times);
        // Each field goes through a format resource, so a null value yields the literal text
        // "null" in that label.
        downloadTimes = String.format(ResUtil.getString(R.string.detail_appinfo_installtimes), downloadTimes);
        downloadtimesView.setText(downloadTimes);

        TextView sizeView = (TextView) mAppInfoView.findViewById(R.id.size);
        size = String.format(ResUtil.getString(R.string.detail_appinfo_size), size);
        sizeView.setText(size);

        TextView versionView = (TextView) mAppInfoView.findViewById(R.id.version);
        version = String.format(ResUtil.getString(R.string.detail_appinfo_version), version);
        versionView.setText(version);

        TextView developerView = (TextView) mAppInfoView.findViewById(R.id.developer);
        developer = String.format(ResUtil.getString(R.string.detail_appinfo_developer), developer);
        developerView.setText(developer);

        TextView descView = (TextView) mAppInfoView.findViewById(R.id.desc);
        ViewGroup periContainer = (ViewGroup) mAppInfoView.findViewById(R.id.layout_peropherals);
        // Cleared first so that rebuilding after a second successful load doesn't append duplicate
        // peripheral items.
        periContainer.removeAllViews();
        if (perList != null && perList.size()> 0) {
            ALog.d(TAG, "perList size: "+ perList.size() + "\n"+ perList);
            descView.setLines(TEXT_LINES_WITH_IMG);
            // The LengthFilter truncates the description at 70 characters when peripherals take
            // space, against 120 without them.
            descView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70)});

            View item = null;
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // At most three peripherals are shown. Entries that are null or have no name or icon
            // are skipped without taking a slot's place from a later entry, so a list of three
            // with one incomplete entry shows two items.
            for (int i = 0; i < Math.min(TEXT_LINES_WITH_IMG, perList.size()); i++) {
                _DetailData.Peripheral peripheralVo = perList.get(i);
                if (peripheralVo == null
                        || TextUtils.isEmpty(peripheralVo.name)
                        || TextUtils.isEmpty(peripheralVo.icon2ndEdition) ) {
                    ALog.d(TAG, "peripheral view info is miss, position: "+ i);
                    continue;
                }
                item = layoutInflater.inflate(R.layout.item_gamedetail_peripherals, periContainer, false);
                buildPeriView(item, peripheralVo);
                periContainer.addView(item);
            }
            periContainer.setVisibility(View.VISIBLE);
        } else {
            descView.setMaxLines(TEXT_LINES_NO_IMG);
            descView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120)});
            periContainer.setVisibility(View.GONE);
        }

        descView.setText(mDetailData.appDesc);
        refreshLayout();
    }

    /**
     * Binds one peripheral item: its icon is loaded asynchronously from icon2ndEdition and its
     * name is set directly.
     */
    private void buildPeriView(View rootView, _DetailData.Peripheral vo) {
        final ImageView perifIcon = (ImageView) rootView.findViewById(R.id.peri_icon);
        ImageHandler.display(ImageOptions.createImgParam(vo.icon2ndEdition), new OnImageLoadListener(){
            @Override
            public void onLoadComplete(View view, LoadResult result,
                    ImageLoadParam param) {
                if (null==perifIcon || null == result) {
                    return;
                }
                perifIcon.setImageBitmap(result.bitmap);
            }

            @Override
            public void onLoadFail(View view, ImageLoadParam param) {
                ALog.d(TAG, "periView load fail");
                super.onLoadFail(view, param);
            }
        });

        TextView perifName = (TextView) rootView.findViewById(R.id.peri_name);
        perifName.setText(vo.name);

    }

    /**
     * Shows recommendations in rows of three cards. Fewer than 3 entries shows no recommendations
     * at all, 3 to 5 fill one row from the first 3, and 6 or more fill two rows from the first 6.
     * For example, 7 entries show 6 and drop the last. The title is made visible only when at
     * least one row is filled.
     */
    private void buildRecommendView() {
        if (mDetailData.recommendAppList != null) {
            int recommendListSize = mDetailData.recommendAppList.size();
            ALog.d(TAG, "recommend list size: "+ recommendListSize + "\n" + mDetailData.recommendAppList);
            if (recommendListSize < 3) {
                ALog.d(TAG, "recommend list size: " + recommendListSize + " less than 3");
                return;
            }
            int[] recommendCard = new int[] {R.id.recommend_1, R.id.recommend_2, R.id.recommend_3};
            List<AppInfoViewHolder> holderList = new ArrayList<AppInfoViewHolder>();
            if (recommendListSize >= 3 && recommendListSize < 6) {
                getHolderList(holderList, findViewById(R.id.recommend_list_1), recommendCard);
            } else {
                // Both rows reuse the same three card ids, looked up inside different containers,
                // so holders are appended in row order and index i of holderList pairs with index
                // i of the recommendation list.
                getHolderList(holderList, findViewById(R.id.recommend_list_1), recommendCard);
                getHolderList(holderList, findViewById(R.id.recommend_list_2), recommendCard);
            }

            findViewById(R.id.recommend_title).setVisibility(View.VISIBLE);
            getRecommendData(holderList, mDetailData.recommendAppList);
        }
    }

    /**
     * Appends one holder per card id, in array order, and reveals the row container.
     */
    private void getHolderList(List<AppInfoViewHolder> holderList, View view, int[] recommendCard) {
        for(int i = 0; i < recommendCard.length; i++) {
            holderList.add(getHolder(view, recommendCard[i]));
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the card's child views in a holder stored as the card's tag. The click listener reads
     * the package name from that tag at click time, so getRecommendData must have filled in
     * packageName before a click does anything useful.
     */
    private AppInfoViewHolder getHolder(View view, int recommendCard) {
        AppInfoCardLayout card = (AppInfoCardLayout) view.findViewById(recommendCard);
        AppInfoViewHolder holder = new AppInfoViewHolder();
        holder.appIcon = (ASRoundedImageView) card.findViewById(R.id.app_icon);
        holder.appName = (TextView) card.findViewById(R.id.app_name);
        holder.downloadTimes = (TextView) card.findViewById(R.id.download_times);
        holder.rating = (RatingBar) card.findViewById(R.id.ratingbar);
        holder.status = (TextView) card.findViewById(R.id.app_status);
        card.setTag(holder);
        card.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String packageName = ((AppInfoViewHolder)v.getTag()).packageName;
                String appName = ((AppInfoViewHolder)v.getTag()).appName.getText().toString();
                ALog.d(TAG, "on recommend clicked to start detail, packageName: " + packageName + " appName: " + appName);
                UT_recommend_clicked(appName, packageName);
                startDetail(packageName, appName);
            }
        });
        return holder;
    }

    /**
     * Iterates over the holders, not the recommendations; buildRecommendView guarantees the list
     * has at least as many entries as holders, so recommendList.get(i) stays in range.
     */
    private void getRecommendData(List<AppInfoViewHolder> holderList, List<AppServerInfo> recommendList) {
        for (int i = 0; i< holderList.size(); i++) {
            AppInfoViewHolder holder = holderList.get(i);
            AppServerInfo info = recommendList.get(i);
            final ASRoundedImageView icon =  holder.appIcon;
            ImageHandler.display(ImageOptions.createImgParam(info.appIcon), new OnImageLoadListener() {
                @Override
                public void onLoadComplete(View view,
                        LoadResult result, ImageLoadParam param) {
                    if (null==icon || null == result) {
                        return;
                    }
                    icon.setImageBitmap(result.bitmap);
                }

                @Override
                public void onLoadFail(View view, ImageLoadParam param) {
                    ALog.d(TAG, "recommend app icon load failed");
                    super.onLoadFail(view, param);
                }
            });
            holder.appName.setText(info.appName);
            holder.downloadTimes.setText(info.downloadTimes);
            holder.rating.setRating(info.appScore);
            holder.packageName = info.packageName;
        }
    }


    /**
     * Sets up the screenshot list with its adapter, the scroll arrows and a click that opens the
     * full-size viewer. An empty or null list hides the view. The arrows use the loaded list size,
     * so a list with more than SHOT_LIST_ROWS items shows the down arrow at once and the up arrow
     * stays hidden until scrolling moves past the first item.
     */
    private void buildShotListview() {

        if (mShotListView != null) {
            if (mDetailData.sceenShotList != null && mDetailData.sceenShotList.size() != 0) {
                ALog.d(TAG, "screen shot list size: "+ mDetailData.sceenShotList.size() + "\n"+ mDetailData.sceenShotList);
                final View downArrow = findViewById(R.id.list_shot_down_arrow);
                final View upArrow = findViewById(R.id.list_shot_up_arrow);

                if (mDetailData.sceenShotList.size() > SHOT_LIST_ROWS) {
                    showArrow = true;
                }
                if (showArrow) {
                    downArrow.setVisibility(View.VISIBLE);
                }

                mShotListAdapter = new DetailShotListAdapter(mDetailData.sceenShotList, this);
                mShotListView.setAdapter(mShotListAdapter);

                mShotListView.setOnScrollListener(new OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(ViewGroup view, int scrollState) {
                        if (mShotListView != null) {
                            ALog.d(TAG, "onScrollStateChanged:\nShotListView: " + mShotListView
                                    + " view: " + view + " scroll state: " + scrollState);
                            ALog.d(TAG, "first visible: " + mShotListView.getFirstVisiblePosition()
                                    + " last visible: " + mShotListView.getLastVisiblePosition());

                            // arrows are not updated while in scroll state 2
                            if (scrollState == 2) {
                                return;
                            }
                            // The down arrow hides once the last item is visible. For example,
                            // with 5 shots and positions 0 to 2 visible, 2 < 4 keeps it shown, and
                            // at positions 2 to 4 it hides.
                            if (mShotListView.getLastVisiblePosition() >= mDetailData.sceenShotList.size() - 1) {
                                downArrow.setVisibility(View.GONE);
                            } else {
                                if (showArrow) {
                                    downArrow.setVisibility(View.VISIBLE);
                                }
                            }

                            // The up arrow is visible only when the first item has scrolled out of
                            // view and the list is long enough to need arrows.
                            if (mShotListView.getFirstVisiblePosition() <= 0) {
                                upArrow.setVisibility(View.GONE);
                            } else {
                                if (showArrow) {
                                    upArrow.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    }
                });
                // Selection changes repeat the same arrow checks as the scroll listener, without
                // the scroll-state guard, so keyboard moves update the arrows even when no
                // scroll-state change is reported.
                mShotListView.setOnItemSelectedListener(new ItemSelectedListener() {

                    @Override
                    public void onItemSelected(View v, int position,
                            boolean hasFocus, View view) {
                        if (mShotListView != null) {
                            ALog.d(TAG, "position: "+ position + " isSelected: "+ hasFocus);
                            ALog.d(TAG, "first visible: " + mShotListView.getFirstVisiblePosition()
                                    + " last visible: " + mShotListView.getLastVisiblePosition());

                            if (mShotListView.getLastVisiblePosition() >= mDetailData.sceenShotList.size() - 1) {
                                downArrow.setVisibility(View.GONE);
                            } else {
                                if (showArrow) {
                                    downArrow.setVisibility(View.VISIBLE);
                                }
                            }

                            if (mShotListView.getFirstVisiblePosition() <= 0) {
                                upArrow.setVisibility(View.GONE);
                            } else {
                                if (showArrow) {
                                    upArrow.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    }
                });
                // A screenshot click is tracked before the viewer opens, with the clicked position
                // as the viewer's start.
                mShotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        ALog.y("onItemClick position~:" + position);
                        UT_screenShot_clicked(position);
                        actionShotViewClick(position);

                    }
                });

                mShotListView.setSpacing(ResUtil.getDimension(R.dimen.detail_shot_spacing));
                mShotListView.setVisibility(View.VISIBLE);

                refreshLayout();
            } else {
                mShotListView.setVisibility(View.GONE);
                refreshLayout();
            }
        }

    }

    /**
     * Set once in buildShotListview when the list exceeds SHOT_LIST_ROWS; this class never resets
     * it to false.
     */
    private boolean showArrow = false;

    /**
     * Asks the focus scroller to re-measure after visibility or content changes, so focus moves
     * land on the new layout.
     */
    private void refreshLayout() {
        if (mScrollLayout != null) {
            mScrollLayout.notifyLayoutChanged();
        }
    }

    /**
     * Visibility is only written when it differs, avoiding redundant layout passes when called
     * repeatedly.
     */
    protected void showLoadding() {
        View loadding = findViewById(R.id.loadding_view);
        if (loadding.getVisibility() != View.VISIBLE) {
            loadding.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadding() {
        View loadding = findViewById(R.id.loadding_view);
        if (loadding.getVisibility() != View.GONE) {
            loadding.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the content with the "app not exist" message for every failed load, whatever the
     * error code. The scroller stays INVISIBLE rather than GONE, and the focus frame is hidden.
     */
    private void showNotDataView() {
        mScrollLayout.setVisibility(View.INVISIBLE);
        View view = findViewById(R.id.error_view);
        ((TextView)view.findViewById(R.id.error_text)).setText(R.string.app_not_exist);
        view.setVisibility(View.VISIBLE);
        refreshLayout();
        mLayout.focusHide();
    }

    /**
     * Click entry point for the info card; only app_info_container is handled. The current button
     * text is recorded before the click action runs, so tracking sees the label that was clicked.
     */
    public void onViewClicked(View view) {
        ALog.y("onViewClicked  view " + view);
        switch (view.getId()) {
        case R.id.app_info_container:
            ALog.y("onViewClicked  app_info_container ");
            UT_appInfo_btn_clicked(mProgressView.getText());
            actionAppInfoViewClick();
            break;
        default:
            break;
        }
    }

    /**
     * The screenshot viewer currently shown, or null. It is dismissed on pause, on destroy and
     * before a new one opens.
     */
    AppShotDisplayView mShotDsiaplaydialog;

    @Override
    protected void onPause() {
        super.onPause();
        if (mShotDsiaplaydialog != null) {
            mShotDsiaplaydialog.dismiss();
            mShotDsiaplaydialog = null;
        }
    }

    /**
     * Marks the activity recycled so late detail callbacks return early, then releases the
     * screenshot adapter and any open viewer.
     */
    private void recycle(){
        isRecycle = true;
        if (mShotListAdapter != null) {
            mShotListAdapter.clear();
        }
        mShotListAdapter = null;
        if (mShotListView != null) {
            mShotListView.setAdapter(null);
        }
        mShotListView = null;
        if (mShotDsiaplaydialog != null) {
            mShotDsiaplaydialog.dismiss();
        }
        mShotDsiaplaydialog = null;
    }

    /**
     * Stops the poll and both listener registrations before recycle, so no callback reaches views
     * that are being released.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        NetworkManager.instance().unregisterStateChangedListener(this);
        AppStatusManager.getInstance().unRegisterListener(this);
        recycle();
        super.onDestroy();
    }

    /**
     * Opens the full-screen screenshot viewer at the clicked position, sharing the list's adapter.
     * When offline it shows the network dialog instead, and any earlier viewer is dismissed either
     * way.
     */
    private void actionShotViewClick(int position) {
        if (mShotDsiaplaydialog != null) {
            mShotDsiaplaydialog.dismiss();
            mShotDsiaplaydialog = null;
        }

        if (!NetworkManager.instance().isNetworkConnected()) {
            ALog.d(TAG, "network disconnect, show dialog");
            ASApplication.getInstance().showNetWorkDialog(false);
        } else {
            mShotDsiaplaydialog = new AppShotDisplayView(this, mShotListAdapter);
            mShotDsiaplaydialog.setParams(position);
            mShotDsiaplaydialog.show();
        }

    }

    /**
     * Opening a recommended app replaces this screen instead of stacking on it. Callbacks are
     * removed before starting the new detail and finishing, so this instance gets no further
     * status or network events. When offline, nothing changes except the network dialog.
     */
    @Override
    protected void startDetail(String packageName, String appName) {
        if (!NetworkManager.instance().isNetworkConnected()) {
            ALog.d(TAG, "network disconnected when start detail activity, show dialog");
            ASApplication.getInstance().showNetWorkDialog(false);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            NetworkManager.instance().unregisterStateChangedListener(this);
            AppStatusManager.getInstance().unRegisterListener(this);
            super.startDetail(packageName, appName);
            finish();
        }
    }

    /**
     * Maps a download or install status to the button's background, label and progress. Labels:
     * update, cancel, waiting, open, continue, install, and download now by default. During a
     * download the progress is clamped to at most 100 before it is passed on. DOWNLOAD_PAUSED
     * leaves the progress as it was, so the bar keeps its last position.
     */
    private void setAppStatus(AppStatusEnum statusEnum, int progress) {

        Log.d(TAG, "setAppStatus, status: " + statusEnum);
        mCurrentStatus = statusEnum;
        switch (statusEnum) {
        case WAIT_UPDATE:
        case UPDATE_CANCEL:
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.detail_btn));
            mProgressView.setText("更新");
            mProgressView.setProgress(0, 0);
            break;
        case DOWNLOAD_START:
        case DOWNLOAD_PROGRESS:
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.progress_bar_bg));
            mProgressView.setText("取消");
            mProgressView.setProgress(Math.min(100, progress), 1000);
            break;
        case DOWNLOAD_WAIT:
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.progress_bar_bg));
            mProgressView.setText("等待中");
            mProgressView.setProgress(0, 0);
            break;
        case INSTALLED:
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.detail_btn));
            mProgressView.setProgress(0, 0);
            mProgressView.setText("打开");
            break;
        case DOWNLOAD_PAUSED:
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.progress_bar_bg));
            mProgressView.setText("继续");
            break;
        case DOWNLOAD_COMPLETED:
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.detail_btn));
            mProgressView.setProgress(0, 0);
            mProgressView.setText("安装");
            break;
        default : // other status
            mProgressView.setProgressBgDrawable(LocalResManager.instance().getCachedDrawable(R.drawable.detail_btn));
            mProgressView.setProgress(0, 0);
            mProgressView.setText("立即下载");
            break;
        }
    }

    /**
     * Acts on the status shown on the button. Installed opens the app, and a started, running or
     * waiting download is cancelled. Every other status, including paused, completed and update
     * states, goes through doInstall.
     */
    private void actionAppInfoViewClick() {
        if (mDetailData != null) {
            Log.d(TAG, "current status: " + mCurrentStatus);
            switch (mCurrentStatus) {
            case INSTALLED:
                OperatorSupporter.open(mDetailData.packageName);
                break;
            case DOWNLOAD_START:
            case DOWNLOAD_PROGRESS:
            case DOWNLOAD_WAIT:
                OperatorSupporter.cancelDownload(mDetailData.packageName);
                break;
            default:
                doInstall();
                break;
            }
        }
    }

    /**
     * Starts download and install with the loaded detail fields and this page's name as the
     * source. When appVersionNumber isn't a plain integer, for example "1.2", the version code
     * passed is 0.
     */
    private void doInstall() {
        if (mDetailData != null) {
            ALog.d(TAG, mDetailData.toString());
            int versionCode = 0;
            try {
                versionCode = Integer.parseInt(mDetailData.appVersionNumber);
            } catch (NumberFormatException e) {
                ALog.d(TAG, "versionCode: "+ mDetailData.appVersionNumber);
            }
            OperatorSupporter.downloadAndInstall(mDetailData.packageName,
                    mDetailData.apkUrl,
                    versionCode,
                    mDetailData.appVersion,
                    mDetailData.appName,
                    mDetailData.appIcon,
                    mDetailData.appSize,
                    mDetailData.sha1,
                    null,
                    getDynamicPageName(),
                    "page");
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getDynamicPageName() {
        return "app_detail";
    }

    /**
     * Puts package and app name into the page's tracking properties only when tracking is enabled,
     * skipping null values.
     */
    private void UpdatePageProperties() {
        if (UserTrackHelper.USERTRACK_ENABLE) {
            Properties properties = new Properties();
            ValueUtil.putPropertiesIfNotNull(properties, "apk_name", mPackageName);
            ValueUtil.putPropertiesIfNotNull(properties, "app_name", mAppName);
            UserTrackHelper.updatePageProperties(this, properties);
        }
    }

    /**
     * Tracks an info-button click under a control name built from the label, e.g. "button_"
     * followed by the text shown.
     */
    private void UT_appInfo_btn_clicked(String buttonName) {
        UserTrackHelper.ctrlClicked(CT.Button, "button_" + buttonName, "apk_name=" + mPackageName, "app_name=" + mAppName);
    }

    /**
     * Tracks a recommendation click under the clicked app's own name and package, not this page's
     * app.
     */
    private void UT_recommend_clicked(String appName, String packageName) {
        UserTrackHelper.ctrlClicked(CT.Button, "detail_recommend_" + appName, "apk_name=" + packageName, "app_name=" + appName);
    }

    /**
     * Tracks a screenshot click with this page's app and the clicked position as "n".
     */
    private void UT_screenShot_clicked(int position) {
        UserTrackHelper.ctrlClicked(CT.Button, "detail_pic_" + mAppName, "apk_name=" + mPackageName, "app_name=" + mAppName, "n=" + position);
    }
}
