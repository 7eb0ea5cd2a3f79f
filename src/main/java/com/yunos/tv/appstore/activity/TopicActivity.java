/*
 * Shows the app list of one topic category, given by the catCode and catName intent extras, over a
 * layered animated background. onCreate checks the extras, builds the views and sends the first
 * request. The request listener posts the result to a main-looper handler, whose callback fills
 * the list through an AsyncTask and starts up to three background image loads. When the background
 * view lacks NPOT support, each loaded bitmap is padded to power-of-two sizes, and the last load
 * to finish tells the view to refresh. Item selection is debounced through the same handler to
 * slide the background layers, and a network listener asks again after a failure once the
 * connection is back.
 */
package com.yunos.tv.appstore.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.base.net.NetworkManager;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.taobao.statistic.CT;
import com.yunos.tv.app.widget.ProgressBar;
import com.yunos.tv.app.widget.focus.FocusPositionManager;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASBaseActivity;
import com.yunos.tv.appstore.adapter.AppInfoWithActionListAdapter;
import com.yunos.tv.appstore.business.OperatorSupporter;
import com.yunos.tv.appstore.business.util.AppActionEnum;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.DataTasks;
import com.yunos.tv.appstore.net.obj.AppInfoWithStateDO;
import com.yunos.tv.appstore.net.obj._CatListData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.widget.AdapterFocusScrollerLinearLayout;
import com.yunos.tv.appstore.widget.AppInfoWithActionItemView;
import com.yunos.tv.appstore.widget.TopicBgglView;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.ValueUtil;

import java.lang.ref.WeakReference;
import java.util.Properties;

/**
 * 专辑专题广场落地页
 */
public class TopicActivity extends ASBaseActivity implements
        ItemSelectedListener, AppInfoWithActionItemView.AppInfoWithActionClickListener {

    /**
     * Intent extra keys; onCreate finishes the activity when either value is empty.
     */
    public static final String KEY_CATCODE = "catCode";
    public static final String KEY_CATNAME = "catName";

    //multiple background image levels
    public static final boolean ENABLE_MULTI_BG = true;

    private static final String TAG = "TopicActivity";
    /**
     * Message codes handled by UICallback; onDestroy removes all three so none is delivered after
     * the activity ends.
     */
    private static final int MSG_BG_MOVE = 1005;
    private static final int MSG_LOAD_SUCCESS = 1006;
    private static final int MSG_DISPLAY_APP_LIST = 1007;

    private static final boolean USE_MOCK_DATA = false;

    private String mCatCode;
    private String mCatName;

    private RelativeLayout mAppListContainer;
    private AdapterFocusScrollerLinearLayout mAppList;
    private AppInfoWithActionListAdapter mAppListAdapter;
    private TopicBgglView mBackSurfaceView;
    private ImageView mBgBottomMask;

    private ProgressBar mProgressBar;
    private FocusPositionManager mRootLayout;
    private Handler mHandler;
    /**
     * Frame count passed to setFrameCount for the back layer; the other two layers use 150.
     */
    private int mMaxScroll = 85;
    /**
     * Makes sure onItemSelected sets frame counts on the background view only once.
     */
    private boolean hasSetFrameCount = false;

    /**
     * Counts finished background image loads against mBackgroundTotal, the number of non-empty
     * image URLs in the last result; onLoadComplete notifies the background view when the two
     * meet, and onRequestSuccess resets both.
     */
    private int mBackgroundCounter;
    private int mBackgroundTotal;
    /**
     * True when a request should be sent again on reconnect: cleared as each request starts, set
     * again when one fails.
     */
    private boolean mNeedReuqest = true;

    /**
     * Serializes completion handling in BackgroundImageLoaderListener, which updates
     * mBackgroundCounter and adds layers to the background view.
     */
    private final Object mBackgroundSetLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        mCatCode = getIntent().getStringExtra(KEY_CATCODE);
        mCatName = getIntent().getStringExtra(KEY_CATNAME);
        // Both extras are required; the early return skips handler, view and listener setup, so
        // onDestroy's null checks on mHandler and mAppListAdapter matter in this case.
        if (TextUtils.isEmpty(mCatCode) || TextUtils.isEmpty(mCatName)) {
            ALog.e(TAG, "mCatCode is empty or mCatName is empty, catCode: " + mCatCode + ", catName:" + mCatName);
            finish();
            return;
        }

        // The handler must exist before doRequest, since the request listener posts its result to
        // it; the callback holds the activity only weakly.
        mHandler = new Handler(getMainLooper(), new UICallback(new WeakReference<TopicActivity>(this)));
        initView();
        doRequest();
        NetworkManager.instance().registerStateChangedListener(mINetworkListener);
        mRootLayout.requestFocus();
    }

    private void initView() {
        mRootLayout = (FocusPositionManager) findViewById(R.id.topic_root_layout);
        mRootLayout.setSelector(new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable()));
        mBackSurfaceView = (TopicBgglView) findViewById(R.id.topic_bg_back);
        mAppListContainer = (RelativeLayout) findViewById(R.id.apr_content);
        mAppList = (AdapterFocusScrollerLinearLayout) findViewById(R.id.app_list);
        mAppListAdapter = new AppInfoWithActionListAdapter(this, false);
        mAppListAdapter.setClickListener(this);
        mAppList.setAdapter(mAppListAdapter);
        mAppList.setOnItemSelectedListener(this);
        mBgBottomMask = (ImageView) findViewById(R.id.image_list_mask);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_view);
        initScrollerLayout();
    }

    //**************************
    // 发送网络请求
    //**************************
    protected void doRequest() {
        // Cleared before the request so a network change while it is pending does not start a
        // second one.
        mNeedReuqest = false;
        // Asks for the category list ordered by HOT; the listener holds the activity weakly, so a
        // reply that arrives after the activity is gone is dropped.
        DataMgr.getInstance().listClassSubject(mCatCode, 1, DataTasks.CatListTask.OrderType.HOT, 1,
                new CatListDataRequestListener(new WeakReference<>(this)));
    }

    private void initScrollerLayout() {
        final int screenW = getResources().getDisplayMetrics().widthPixels;
        // Derives a 16:9 screen height from the width, e.g. 1920 px gives ceil(1920 / 1.7778) =
        // ceil(1079.98) = 1080, so centerY is 540 and the list centers on the horizontal middle at
        // that height.
        final int screenH = (int) Math.ceil(screenW / 1.7778);
        final int centerY = (screenH / 2);
        mAppList.setCenter(getResources().getDisplayMetrics().widthPixels / 2, centerY);
        mAppList.getFocusParams().setCenterMode(65);

        int end_padding = getResources().getDimensionPixelOffset(R.dimen.rank_app_margin_right);
        mAppList.setManualPaddingRight(end_padding);
        mAppList.setManualPaddingBottom(0);
    }


    /**
     * Empty-result state: shows the error view with a no-content text and hides the progress bar,
     * list container, list and background.
     */
    private void showNoDataView() {
        View errorView = findViewById(R.id.error_view);
        TextView textView = (TextView) errorView.findViewById(R.id.error_text);
        textView.setText("暂无相关内容");
        errorView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mAppListContainer.setVisibility(View.GONE);
        mAppList.setVisibility(View.INVISIBLE);

        if (mBackSurfaceView != null) {
            mBackSurfaceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back to the loading state; onRequestSuccess calls it first, before choosing between the list
     * and the empty view.
     */
    protected void hideErrorView() {
        findViewById(R.id.error_view).setVisibility(View.GONE);
        if (mBackSurfaceView != null) {
            mBackSurfaceView.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Failure state: unlike showNoDataView it leaves the list container visible and hides the list
     * only if it was showing.
     */
    protected void showErrorView() {
        if (mBackSurfaceView != null) {
            mBackSurfaceView.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(View.GONE);
        if (mAppList.getVisibility() == View.VISIBLE) {
            mAppList.setVisibility(View.INVISIBLE);
        }
        View errorView = findViewById(R.id.error_view);
        TextView textView = (TextView) errorView.findViewById(R.id.error_text);
        textView.setText("数据加载失败");
        errorView.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the user-track page properties each time the page comes back to the
        // foreground.
        updatePageProperties();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NetworkManager.instance().unregisterStateChangedListener(mINetworkListener);
        if (mAppListAdapter != null) {
            mAppListAdapter.releaseResource();
        }
        // Drops pending messages so no queued background move, list display or load result runs
        // against a destroyed activity.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_DISPLAY_APP_LIST);
            mHandler.removeMessages(MSG_BG_MOVE);
            mHandler.removeMessages(MSG_LOAD_SUCCESS);
        }
        // The background view is paused and hidden before super.onDestroy.
        if (mBackSurfaceView != null) {
            mBackSurfaceView.onPause();
            mBackSurfaceView.setVisibility(View.INVISIBLE);
        }
        super.onDestroy();
    }

    private void onRequestSuccess(_CatListData result) {
        hideErrorView();
        // A null result, a null list or an empty list all lead to the empty view, and no
        // background images are loaded.
        if ((result == null || result.appList == null) || result.appList.size() == 0) {
            showNoDataView();
        } else {
            setupAppList(result);
            // Reset before the loads start; each non-empty URL adds one to the total and starts
            // one async load, e.g. background and left set but right empty gives a total of 2, so
            // the view is notified after the second load finishes.
            mBackgroundCounter = 0;
            mBackgroundTotal = 0;
            if (result != null) {
                if (!TextUtils.isEmpty(result.backgroundImage)) {
                    mBackgroundTotal++;
                    ImageHandler.display(generateImageParam(result.backgroundImage),
                            new BackgroundImageLoaderListener(
                                    new WeakReference<TopicActivity>(this), result));
                }
                if (!TextUtils.isEmpty(result.leftImage)) {
                    mBackgroundTotal++;
                    ImageHandler.display(generateImageParam(result.leftImage),
                            new BackgroundImageLoaderListener(
                                    new WeakReference<TopicActivity>(this), result));
                }
                if (!TextUtils.isEmpty(result.rightImage)) {
                    mBackgroundTotal++;
                    ImageHandler.display(generateImageParam(result.rightImage),
                            new BackgroundImageLoaderListener(
                                    new WeakReference<TopicActivity>(this), result));
                }
            }
        }
    }

    private void setupAppList(_CatListData result) {
        // Posting instead of importing directly runs the AsyncTask start on a later main-loop
        // turn; a delay of 0 just queues the message.
        Message msg = mHandler.obtainMessage(MSG_DISPLAY_APP_LIST);
        msg.obj = result;

        mHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * Loads the image at full size (sample size 1) without using the memory cache.
     */
    private ImageLoadParam generateImageParam(String url) {
        ImageLoadParam imageParam = new ImageLoadParam(url);
        imageParam.setMemCache(false);
        imageParam.setInSampleSize(1);
        return imageParam;
    }

    private void onDataRequestFailed() {
        showErrorView();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    //**************************
    // callbacks
    //**************************

    /**
     * 背景图片加载回调处理
     */
    private static class BackgroundImageLoaderListener extends OnImageLoadListener {
        /**
         * The result is kept so onLoadComplete can tell which of its three URLs a finished load
         * belongs to.
         */
        private final WeakReference<TopicActivity> activityRef;
        private final _CatListData result;

        public BackgroundImageLoaderListener(WeakReference<TopicActivity> topicActivityWeakReference,
                                             _CatListData result) {
            this.result = result;
            this.activityRef = topicActivityWeakReference;
        }

        /**
         * 如果加载的图片，已经被回收；或者设置图片时的已经关闭，就忽略掉
         */
        private TopicActivity isIgnoreThisImage(Boolean isIgnore) {
            final TopicActivity activity = activityRef.get();
            if (activity == null) {
                isIgnore = true;
            } else {
                if (activity.mBackSurfaceView == null) {
                    isIgnore = true;
                }
            }
            return activity;
        }

        @Override
        public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
            // Returns quietly when the activity has been collected or its background view is gone.
            final TopicActivity activity = activityRef.get();

            if (activity == null || activity.mBackSurfaceView == null) {
                return;
            }

            synchronized (activity.mBackgroundSetLock) {
                try {
                    // The tag is the RateSize that processBitmap stored on this same parameter
                    // object.
                    RateSize rSize = (RateSize) imageLoadParam.tag;
                    String url = imageLoadParam.getImageUrl();
                    // layer 0: base background, 1: left, 2: right
                    if (TextUtils.equals(url, result.backgroundImage)) {
                        setBackground(activity, loadResult, TopicBgglView.LAYER_BG_BACK, rSize);
                    }
                    // The background check stands alone, so a URL equal to both backgroundImage
                    // and a side image feeds two layers; left and right exclude each other, so a
                    // URL equal to both goes only to LAYER_BG_FORE.
                    if (TextUtils.equals(url, result.leftImage)) {
                        setBackground(activity, loadResult, TopicBgglView.LAYER_BG_FORE, rSize);
                    } else if (TextUtils.equals(url, result.rightImage)) {
                        setBackground(activity, loadResult, TopicBgglView.LAYER_BG_TITLE, rSize);
                    }
                    activity.mBackgroundCounter++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Checked after every load, so the refresh happens when the last outstanding image
                // arrives, in whatever order the loads finish.
                if (activity.mBackgroundCounter == activity.mBackgroundTotal) {
                    activity.mBackSurfaceView.notifyBackgroundChanged();
                }
            }
        }

        /**
         * Adds the bitmap as the given layer, with the rates telling how much of the bitmap the
         * image fills.
         */
        private void setBackground(TopicActivity activity, LoadResult loadResult,
                                   int type, RateSize rSize) throws Exception {
            if (activity.mBackSurfaceView != null) {
                activity.mBackSurfaceView.addBackground(loadResult.bitmap, type, rSize.xRate, rSize.yRate);
            }
        }


        @Override
        public Bitmap processBitmap(View view, Bitmap bitmap, ImageLoadParam imageLoadParam) {
            // Returns the bitmap unchanged and sets no tag when the activity or its view is gone.
            final TopicActivity activity = activityRef.get();
            if (activity == null || activity.mBackSurfaceView == null) {
                return bitmap;
            }

            final RateSize size = new RateSize();

            // With non-power-of-two texture support the bitmap is used as is, at rate 1 on both
            // axes.
            if (activity.mBackSurfaceView.isSupprotNPOT()) {
                ALog.i(TAG, "Support NPOT");
                size.xRate = 1;
                size.yRate = 1;
                imageLoadParam.tag = size;
                return bitmap;
            } else {
                ALog.i(TAG, "Not Support NPOT, mask the bottom...");
                // Shows the bottom mask through post so the visibility change runs on the view's
                // UI thread.
                activity.mBgBottomMask.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.mBgBottomMask.setVisibility(View.VISIBLE);
                    }
                });
                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();

                // Each side is rounded to a power of two between 512 and 4096, as getNewSize
                // describes.
                int texWidth = getNewSize(bWidth);
                int texHeight = getNewSize(bHeight);

                if (bWidth == texWidth && bHeight == texHeight) {
                    size.xRate = 1;
                    size.yRate = 1;
                    imageLoadParam.tag = size;
                    return bitmap;
                } else {
                    if (texWidth < 0 || texHeight < 0)
                        throw new RuntimeException("error! texWidth < 0 || texHeight < 0");

                    // The rates are the share of the padded texture that the image covers, e.g. a
                    // width of 1920 rounds to 2048, giving xRate = 1920 / 2048 = 0.9375.
                    size.xRate = ((float) bWidth) / texWidth;
                    size.yRate = ((float) bHeight) / texHeight;
                    imageLoadParam.tag = size;
                    ALog.d(TAG, "processBitmap oldbitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight() + ", to newbitmap:" + texWidth + "x" + texHeight);
                    // Draws the original at the top left of a new texture-size bitmap with the
                    // same config, then recycles the original, since only the new one is returned.
                    Bitmap newb = Bitmap.createBitmap(texWidth, texHeight, bitmap.getConfig());
                    Canvas canvasTemp = new Canvas(newb);

                    canvasTemp.drawBitmap(bitmap, 0, 0, null);
                    bitmap.recycle();
                    ALog.d(TAG, "processBitmap newbitmap:" + newb.getWidth() + "x" + newb.getHeight());

                    return newb;
                }
            }
        }

        /**
         * Maps a side to 512 when it is 512 or less, otherwise to the nearer of its two bracketing
         * powers of two by midpoint: 700 gives 512 (midpoint 768) and 900 gives 1024; 4096 and
         * above gives -1, which processBitmap rejects.
         */
        int getNewSize(int w) {
            if (w <= 512)
                return 512;
            if (w < 1024)
                return getBetween(512, 1024, w);
            else if (w < 2048)
                return getBetween(1024, 2048, w);
            else if (w < 4096)
                return getBetween(2048, 4096, w);
            else
                return -1;
        }

        /**
         * Picks begin below the midpoint and end at or above it, e.g. (1024, 2048, 1536) returns
         * 2048.
         */
        int getBetween(int begin, int end, int s) {
            int mid = (begin + end) / 2;
            return s < mid ? begin : end;
        }
    }


    /**
     * Runs on the main looper; every message is handled only while the activity is still
     * reachable.
     */
    private static class UICallback implements Handler.Callback {
        private final WeakReference<TopicActivity> ref;

        public UICallback(WeakReference<TopicActivity> topicActivityWeakReference) {
            ref = topicActivityWeakReference;
        }

        @Override
        public boolean handleMessage(Message msg) {
            final TopicActivity activity = ref.get();
            if (activity != null) {
                switch (msg.what) {
                    // arg1 holds the selected list position set by moveBgLayerToCurrentPosition.
                    case MSG_BG_MOVE:
                        int position = msg.arg1;
                        activity.mBackSurfaceView.startMove(position);
                        break;
                    case MSG_LOAD_SUCCESS:
                        _CatListData result = (_CatListData) msg.obj;
                        activity.onRequestSuccess(result);
                        break;
                    case MSG_DISPLAY_APP_LIST:
                        result = (_CatListData) msg.obj;
                        // Passes the list import to an AsyncTask; this message comes from
                        // setupAppList with the same result onRequestSuccess received.
                        new ImportDataTask(activity, activity.mAppListAdapter).execute(result);
                        break;
                    default:
                        break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    }


    private static class CatListDataRequestListener implements DataMgr.IDataRequestListener<_CatListData> {
        private final WeakReference<TopicActivity> ref;

        public CatListDataRequestListener(WeakReference<TopicActivity> topicActivityWeakReference) {
            ref = topicActivityWeakReference;
        }

        @Override
        public boolean onRequestDone(boolean success, _CatListData result, AppstoreException exception) {
            ALog.d(TAG, "onRequestDone: success: " + success + "result:" + result + "exception: " + exception);
            final TopicActivity activity = ref.get();
            if (activity != null) {
                // A failure sets mNeedReuqest again so the network listener can retry, and shows
                // the error view directly.
                if (!success) {
                    activity.mNeedReuqest = true;
                    ALog.e(TAG, "Error: onRequestDone: success: " + success + " exception: " + exception);
                    activity.onDataRequestFailed();
                } else {
                    // Success is posted rather than handled here, so onRequestSuccess runs from
                    // the handler on the main looper.
                    Message msg = activity.mHandler.obtainMessage(MSG_LOAD_SUCCESS);
                    msg.obj = result;
                    activity.mHandler.sendMessageDelayed(msg, 0);
                }
            }
            return success;
        }
    }

    /**
     * 导入app列表数据的异步任务
     */
    private static class ImportDataTask extends AsyncTask<_CatListData, Void, Boolean> {
        private final AppInfoWithActionListAdapter adapter;
        private final TopicActivity activity;

        ImportDataTask(TopicActivity activity, AppInfoWithActionListAdapter adapter) {
            this.adapter = adapter;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(_CatListData... params) {
            final _CatListData result = params[0];
            activity.mAppListAdapter.importNewData(result.appList);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                adapter.notifyDataSetChanged();

                activity.initScrollerLayout();
                activity.mAppList.setVisibility(View.VISIBLE);
                activity.mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemSelected(View parent, int position, boolean focusSelf, View view) {
        moveBgLayerToCurrentPosition(position);
        if (focusSelf && !hasSetFrameCount) {
            final int count = ((AdapterFocusScrollerLinearLayout) view).getAdapter().getCount();
            hasSetFrameCount = true;
            mBackSurfaceView.setFrameCount(count - 1, mMaxScroll, false, TopicBgglView.LAYER_BG_BACK);
            mBackSurfaceView.setFrameCount(count - 1, 150, false, TopicBgglView.LAYER_BG_FORE);
            mBackSurfaceView.setFrameCount(count - 1, 150, true, TopicBgglView.LAYER_BG_TITLE);
        }
    }

    /**
     * Debounces: a pending move is removed first, so during fast scrolling only the last selected
     * position moves the background, 250 ms after that selection.
     */
    public void moveBgLayerToCurrentPosition(int pos) {
        mHandler.removeMessages(MSG_BG_MOVE);
        Message msg = mHandler.obtainMessage(MSG_BG_MOVE);
        msg.what = MSG_BG_MOVE;
        msg.arg1 = pos;

        mHandler.sendMessageDelayed(msg, 250);
    }

    /**
     * An inner class so it can call doRequest; it sends a new request only when connected and the
     * last request failed.
     */
    private class NetworkChangedListener implements NetworkManager.INetworkListener {

        @Override
        public void onNetworkChanged(boolean connected, NetConnectionType lastType,
                NetConnectionType currentType) {
            if (connected && mNeedReuqest) {
                doRequest();
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkChangedListener mINetworkListener = new NetworkChangedListener();

    //**************************
    // User Track
    //**************************

    @Override
    public void rankItemClickedActionClicked(int position, AppInfoWithStateDO obj, AppActionEnum actionEnum) {
        // Tracks the action-button click under a control name such as
        // topic_p_3_<appName>_button_<state name>, with package and app name as extra arguments.
        if (obj != null) {
            String ctl_name = String.format("topic_p_%d_%s_button_%s", position, obj.getAppName(), actionEnum.getStateChinesename());
            UserTrackHelper.ctrlClicked(
                    CT.Button,
                    ctl_name,
                    "apk_name=" + obj.getPackageName(),
                    "app_name=" + obj.getAppName());
        }
    }

    @Override
    public void rankItemClickedDetailClicked(int position, AppInfoWithStateDO obj) {
        if (obj != null) {
            // Same tracking as the action click, but with the _icon suffix for detail clicks.
            String ctl_name = String.format("topic_p_%d_%s_icon", position, obj.getAppName());
            UserTrackHelper.ctrlClicked(
                    CT.Button,
                    ctl_name,
                    "apk_name=" + obj.getPackageName(),
                    "app_name=" + obj.getAppName());
        }
    }

    /**
     * Share of the power-of-two texture the image fills on each axis; 1 means no padding was
     * added.
     */
    static class RateSize {
        public float xRate;
        public float yRate;

        public RateSize() {
        }

        public RateSize(float x, float y) {
            this.xRate = x;
            this.yRate = y;
        }
    }

    /**
     * Runs only when user tracking is on; a null name or code is left out of the properties.
     */
    private void updatePageProperties() {
        if (UserTrackHelper.USERTRACK_ENABLE) {
            Properties properties = new Properties();

            ValueUtil.putPropertiesIfNotNull(properties, "topic_name", mCatName);
            ValueUtil.putPropertiesIfNotNull(properties, "topic_id", mCatCode);
            UserTrackHelper.updatePageProperties(this, properties);
        }
    }

    @Override
    public String getDynamicPageName() {
        // Falls back to topic_null when no name is set; the same name goes into install requests.
        return mCatName != null ? "topic_" + mCatName : "topic_null";
    }

    @Override
    public void rankItemClickedActionInstall(AppInfoWithStateDO obj) {

        // Starts download and install with the app's metadata, tagged with the category code and
        // this page's name.
        OperatorSupporter.downloadAndInstall(obj.getPackageName(),
                obj.getUrl(),
                obj.getVerCode(),
                obj.getVerName(),
                obj.getAppName(),
                obj.getIconUrl(),
                obj.getSize(),
                obj.getSha1(),
                mCatCode,
                getDynamicPageName(),
                "page");
    }
}
