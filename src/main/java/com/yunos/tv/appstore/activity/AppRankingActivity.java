/*
 * Shows a single app ranking list named by the launching intent's rank type and rank name, and
 * finishes at once if either is missing or empty. requestData asks DataMgr for the top list
 * through a listener that holds the activity only weakly. A non-empty result then goes through a
 * fixed chain: first the background image, then the title image, then an AsyncTask that imports
 * the apps into the adapter. A failure anywhere in that chain calls onRequestError, which sets
 * isNeedRequest so that the next connected callback from NetworkManager runs requestData again.
 * List item callbacks send click events to UserTrackHelper, and install requests go to
 * OperatorSupporter tagged with the rank type and page name.
 */
package com.yunos.tv.appstore.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASBaseActivity;
import com.yunos.tv.appstore.adapter.AppInfoWithActionListAdapter;
import com.yunos.tv.appstore.business.OperatorSupporter;
import com.yunos.tv.appstore.business.util.AppActionEnum;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj.AppInfoWithStateDO;
import com.yunos.tv.appstore.net.obj._TopListData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.widget.AdapterFocusScrollerLinearLayout;
import com.yunos.tv.appstore.widget.AppInfoWithActionItemView;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.ValueUtil;

import java.lang.ref.WeakReference;
import java.util.Properties;

public class AppRankingActivity extends ASBaseActivity implements NetworkManager.INetworkListener,
        AppInfoWithActionItemView.AppInfoWithActionClickListener {
    /**
     * Intent extra keys read in onCreate; both values must be present and non-empty or the
     * activity finishes.
     */
    public static final String INTENT_TOP_NAME = "rankName";
    public static final String INTENT_TOP_KEY = "rankType";
    public static final String TAG = "AppRankingActivity";
    private AppInfoWithActionListAdapter mAppListAdapter;
    private FocusPositionManager mRootLayout;
    private AdapterFocusScrollerLinearLayout mScrollLayout;
    protected Handler mHandler;
    /**
     * Set by onRequestError and cleared only in ImportDataTask.onPostExecute; onNetworkChanged
     * retries only while it is true.
     */
    private boolean isNeedRequest = false;
    private ProgressBar mProgressBar;
    private String mRankType;
    private String mRankName;
    private ImageView mRankTitleImage;

    @Override
    protected String getTag() {
        return TAG;
    }

    protected int getLayoutId() {
        return R.layout.activity_app_ranking;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mRankType = this.getIntent().getStringExtra(INTENT_TOP_KEY);
        mRankName = this.getIntent().getStringExtra(INTENT_TOP_NAME);
        // The early return skips setContentView, initView and the request, so none of the view
        // fields are assigned on this path.
        if(TextUtils.isEmpty(mRankType)|| TextUtils.isEmpty(mRankName)){
            Log.e(TAG, "Error: rank type or RankName is null or empty, returning.");
            finish();
            return;
        }
        // Registered before the first request so that a connectivity change after a failed load
        // can trigger a retry; onDestroy unregisters it.
        NetworkManager.instance().registerStateChangedListener(this);
        setContentView(getLayoutId());
        initView();

        requestData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Page tracking properties are pushed again on every resume, not only on first creation.
        updatePageProperties();
    }

    @Override
    protected void onDestroy() {
        if(mAppListAdapter !=null){
            mAppListAdapter.releaseResource();
        }
        NetworkManager.instance().unregisterStateChangedListener(this);
        super.onDestroy();
    }

    private void recycle(){
        if(mRankTitleImage != null){
            mRankTitleImage.setImageBitmap(null);
        }
        mRankTitleImage = null;
    }

    /**
     * The click listener is set on the adapter before the adapter is attached to the scroll
     * layout, so the items get the activity as their callback target.
     */
    private void initView() {
        mRootLayout = (FocusPositionManager) findViewById(R.id.app_list_layout);
        mRootLayout.setSelector(new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable()));
        mRootLayout.setBackgroundResource(R.drawable.search_bg);

        mScrollLayout = (AdapterFocusScrollerLinearLayout) findViewById(R.id.app_list);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_view);
        mRankTitleImage = (ImageView) findViewById(R.id.rankTitle);

        mAppListAdapter = new AppInfoWithActionListAdapter(this, true);
        mAppListAdapter.setClickListener(this);
        mScrollLayout.setAdapter(mAppListAdapter);
        initScrollerLayout();
        showGlobalProgress();
    }

    /**
     * Hides the title and list and shows progress before asking DataMgr, so stale content is not
     * visible while the request runs. The listener gets only a WeakReference, so a pending request
     * does not keep the activity alive.
     */
    private void requestData() {
        hideMainView();
        showGlobalProgress();
        DataMgr.getInstance().requestTopData(mRankType,
                new _TopListDataIDataRequestListener(new WeakReference<AppRankingActivity>(this)));
    }

    /**
     * The result counts only if the request succeeded and the result has a non-null, non-empty
     * appList; anything else goes straight to the error view. On success the two images load in
     * sequence: the background bitmap becomes the root layout background, and only then is the
     * title image loaded. The app list is imported only after both images succeed.
     */
    private void onDataLoadComplete(boolean success, final _TopListData result,
                                    AppstoreException e) {
        if (success && result != null && result.appList != null && result.appList.size()!=0) {
            ImageHandler.display(ImageOptions.createImgParam(result.backgroundImage,false), new OnImageLoadListener(){

                @Override
                public void onLoadFail(View v, ImageLoadParam data) {
                    super.onLoadFail(v, data);
                    onRequestError();
                    ALog.d(TAG, "Big background image load failed, url: " + result.backgroundImage);
                }

                @Override
                public void onLoadComplete(View v, LoadResult loadResult, ImageLoadParam data) {
                    setBackgroudForView(AppRankingActivity.this, mRootLayout, loadResult.bitmap);
                    ImageHandler.display(ImageOptions.createImgParam(result.prospectImage), new OnImageLoadListener(){

                        @Override
                        public void onLoadFail(View v, ImageLoadParam data) {
                            super.onLoadFail(v, data);
                            onRequestError();
                            ALog.e(TAG, "prospect image load failed, url: " + result.prospectImage);
                        }

                        @Override
                        public void onLoadComplete(View v, LoadResult loadResult, ImageLoadParam data) {
                            // If mRankTitleImage has already been cleared, the import task is not
                            // started, so the list stays hidden and the progress bar stays
                            // visible.
                            if(mRankTitleImage != null){
                                mRankTitleImage.setImageBitmap(loadResult.bitmap);

                                new ImportDataTask(mAppListAdapter).execute(result);
                            }
                        }
                    });
                }
            });

        } else {
            onRequestError();
        }
    }

    /**
     * Marks the page for a retry on the next network-connected event and replaces the progress bar
     * and content with the error view.
     */
    protected void onRequestError() {
        isNeedRequest = true;
        hideGlobalProgress();
        hideMainView();
        showErrorView();
    }

    private void hideErrorView() {
        findViewById(R.id.error_view).setVisibility(View.GONE);
        // Resumes the focus handling that showErrorView stops with focusStop.
        mRootLayout.focusStart();
    }

    private void showErrorView() {
        View errorView = findViewById(R.id.error_view);
        TextView errorText = (TextView) errorView.findViewById(R.id.error_text);
        errorText.setText(R.string.data_load_fail);
        errorView.setVisibility(View.VISIBLE);
        mRootLayout.focusStop();
    }

    /**
     * On API 16 and above, the BitmapDrawable is built with the context's Resources so the bitmap
     * is scaled for the display density. Older versions use the deprecated bitmap-only
     * constructor. Both paths set the drawable through setBackgroundDrawable.
     */
    private static void setBackgroudForView(Context cxt, ViewGroup vg, Bitmap bp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundV16Plus(cxt, vg, bp);
        } else {
            setBackgroundV16Minus(vg, bp);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackgroundV16Plus(Context cxt, View vg, Bitmap bp) {
        vg.setBackgroundDrawable(new BitmapDrawable(cxt.getResources(), bp));
    }

    @SuppressWarnings("deprecation")
    private static void setBackgroundV16Minus(View vg, Bitmap bp) {
        vg.setBackgroundDrawable(new BitmapDrawable(bp));
    }

    private void showGlobalProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the title and list occupying their layout space while
     * loading.
     */
    private void hideMainView() {
        mRankTitleImage.setVisibility(View.INVISIBLE);
        mScrollLayout.setVisibility(View.INVISIBLE);
    }

    private void showMainView(){
        mRankTitleImage.setVisibility(View.VISIBLE);
        mScrollLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Screen height is derived from the width on the assumption of a 16:9 screen. For example, a
     * width of 1920 gives 1920 / 1.7778 ≈ 1079.99, which ceil raises to 1080; the focus centre is
     * then (960, 540).
     */
    private void initScrollerLayout() {
        int screenW = this.getResources().getDisplayMetrics().widthPixels;
        int screenH = (int) Math.ceil(screenW / 1.7778);

        int center_y = screenH / 2;
        mScrollLayout.setCenter(this.getResources().getDisplayMetrics().widthPixels / 2, center_y);
        mScrollLayout.getFocusParams().setCenterMode(65);

        // The right padding comes from a dimension resource, and the bottom padding is forced to
        // zero.
        int end_padding = this.getResources().getDimensionPixelOffset(R.dimen.rank_app_margin_right);
        mScrollLayout.setManualPaddingRight(end_padding);
        mScrollLayout.setManualPaddingBottom(0);
    }

    private void hideGlobalProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Static nested class, so it does not hold an implicit reference to the activity.
     * onRequestDone returns true only when the activity has already been collected and the result
     * is dropped; otherwise it forwards the result and returns false.
     */
    private static class _TopListDataIDataRequestListener implements DataMgr.IDataRequestListener<_TopListData> {

        private final WeakReference<AppRankingActivity> ref;

        public _TopListDataIDataRequestListener(WeakReference<AppRankingActivity> appRankingActivityWeakReference) {
            ref = appRankingActivityWeakReference;
        }

        @Override
        public boolean onRequestDone(boolean success, _TopListData result, AppstoreException e) {
            AppRankingActivity activity = ref.get();
            if (activity == null) {
                return true;
            }
            activity.onDataLoadComplete(success, result, e);
            return false;
        }
    }

    @Override
    public void onNetworkChanged(boolean isConnected, NetConnectionType lastType,
                                 NetConnectionType currentType) {
        // A reconnect does nothing unless a previous load failed.
        if (isConnected) {
            if (isNeedRequest) {
                requestData();
            }
        }
    }

    @Override
    public void rankItemClickedDetailClicked(int position, AppInfoWithStateDO obj) {
        if(obj!=null) {
            // The control name encodes the list position and app name; for example, position 3 and
            // app "Foo" give "top_p_3_Foo_icon".
            String ctl_name =String.format("top_p_%d_%s_icon", position, obj.getAppName());
            UserTrackHelper.ctrlClicked(CT.Button,ctl_name,  "apk_name="+obj.getPackageName(),"app_name="+obj.getAppName());
        }
    }

    @Override
    public void rankItemClickedActionClicked(int position, AppInfoWithStateDO obj, AppActionEnum actionEnum) {
        if(obj!=null) {
            // Same naming pattern as the detail click, with "_button_" and the action's state name
            // appended.
            String ctl_name =String.format("top_p_%d_%s_button_%s", position, obj.getAppName(),actionEnum.getStateChinesename());
            UserTrackHelper.ctrlClicked(CT.Button,ctl_name, "apk_name="+obj.getPackageName(),"app_name="+obj.getAppName());
        }
    }

    @Override
    public void rankItemClickedActionInstall(AppInfoWithStateDO obj) {

        // The rank type is passed as the download source, together with the page name from
        // getDynamicPageName.
        OperatorSupporter.downloadAndInstall(obj.getPackageName(),
                obj.getUrl(),
                obj.getVerCode(),
                obj.getVerName(),
                obj.getAppName(),
                obj.getIconUrl(),
                obj.getSize(),
                obj.getSha1(),
                mRankType,
                getDynamicPageName(),"page");
    }


    /**
     * Inner (non-static) class, so onPostExecute can update the activity's views and
     * isNeedRequest. doInBackground runs importNewData on a worker thread and always returns true.
     */
    private class ImportDataTask extends AsyncTask<_TopListData,Void,Boolean>{
        private final AppInfoWithActionListAdapter adapter;

        ImportDataTask(AppInfoWithActionListAdapter adapter_){
            super();
            this.adapter = adapter_;
        }

        @Override
        protected Boolean doInBackground(_TopListData... params) {
            // Only the first argument is read; onDataLoadComplete executes the task with exactly
            // one result.
            _TopListData result = params[0];
            adapter.importNewData(result.appList);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if(b){
                // Clearing the flag stops later network changes from reloading a list that is
                // already shown.
                isNeedRequest = false;
                hideErrorView();

                // The adapter is notified only after the import has finished, then progress is
                // replaced by the title and list.
                adapter.notifyDataSetChanged();
                hideGlobalProgress();
                showMainView();
            }
        }
    }

    /**
     * Runs only when tracking is enabled, and sends the rank name and rank type as top_name and
     * top_id.
     */
    private void updatePageProperties (){
        if (UserTrackHelper.USERTRACK_ENABLE){
            Properties prop = new Properties();

            ValueUtil.putPropertiesIfNotNull(prop,"top_name",mRankName);
            ValueUtil.putPropertiesIfNotNull(prop,"top_id",mRankType);
            UserTrackHelper.updatePageProperties(this,prop);
        }
    }

    @Override
    public String getDynamicPageName() {
        // For example, rank name "hot" gives "top_hot". The null branch covers the case where the
        // extra was missing.
        return mRankName!=null ?"top_" + mRankName:"top_null";
    }
}
