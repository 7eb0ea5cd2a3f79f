/*
 * Shows one category's apps in a paged grid, fetching pages through DataMgr.listClassSubject with
 * the category code and type from the launching intent and a hot or latest order. doRequest asks
 * for the next page while the loaded count differs from the server total, and onDataLoadComplete
 * appends the results, rebinds the grid and clears the loading flag under mLoadingLock. Scrolling,
 * item selection and regained network all call doRequest to prefetch. The switch button flips the
 * order, empties the list and reloads from page one, while onStatusChanged patches install state
 * of matching items in place.
 */
package com.yunos.tv.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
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
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.app.widget.focus.listener.OnScrollListener;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.AbsBaseAppListActivity;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.DataTasks;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj._CatListData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.appstore.widget.ASRoundedImageView;
import com.yunos.tv.appstore.widget.AppInfoCardLayout;
import com.yunos.tv.as.lib.ALog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 分类应用列表界面
 */
public class AppListActivity extends AbsBaseAppListActivity<ListAppInfo> implements NetworkManager.INetworkListener {
    private static final String TAG = "AppListActivity";
    /**
     * Intent extra keys read in onCreate; a missing catCode or catType finishes the activity,
     * while a missing catName becomes an empty string.
     */
    public static final String KEY_CATCODE = "catCode";
    public static final String KEY_CATNAME = "catName";
    public static final String KEY_CATTYPE = "catType";

    private String mCatCode;
    private String mCatName;
    private String mCatType; //分类类型

    private LayoutInflater mInflater;
    private View switchBtn;
    private View searchBtn;
    private TextView switchText1;
    private TextView switchText3;

    private int mCurPosition;

    /**
     * Order sent with every page request; the switch button toggles it between HOT and LATEST.
     */
    private DataTasks.CatListTask.OrderType currentState = DataTasks.CatListTask.OrderType.HOT; //默认展示最热

    /**
     * Server-reported item count, with -1 meaning unknown; since the list size is never -1,
     * doRequest always fires after clearData resets it.
     */
    private int totalCount = -1;

    /**
     * Used only to turn the loaded count into the next page number in doRequest.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Cleared when a request starts and set again only after a NETWORK_ERROR, so onNetworkChanged
     * retries only after a network failure.
     */
    private boolean mNeedReuqest = true;

    /**
     * True while one page request is in flight; every read and write goes through mLoadingLock so
     * at most one request runs at a time.
     */
    private boolean isLoadding = false;
    private Object mLoadingLock = new Object();

    /**
     * All pages loaded so far, in grid order, so a grid position indexes straight into this list.
     */
    private List<ListAppInfo> mDataList = new ArrayList<ListAppInfo>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_list;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCatCode = intent.getStringExtra(KEY_CATCODE);
        // Without a category code there is nothing to request, so the screen closes at once.
        if (mCatCode == null) {
            Log.e(TAG, "request applist , but catcode is null");
            finish();
            return;
        }
        mCatName = intent.getStringExtra(KEY_CATNAME);
        if (mCatName == null) {
            mCatName = "";
        }
        // The type travels as a string but is parsed to an int in doRequest.
        mCatType = intent.getStringExtra(KEY_CATTYPE);
        if (mCatType == null) {
            Log.e(TAG, "request applist , but cattype is null");
            finish();
            return;
        }

        mInflater = this.getLayoutInflater();
        switchBtn = this.findViewById(R.id.btn_switch);
        searchBtn = this.findViewById(R.id.btn_Search);
        switchText1 = (TextView)this.findViewById(R.id.switch_text1);
        switchText3 = (TextView)this.findViewById(R.id.switch_text3);
        switchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Switching while a page is still loading is ignored, so results for the old order
                // cannot land in the list for the new one.
                synchronized (mLoadingLock) {
                    if (isLoadding) {
                        return;
                    }
                }
                isReLoad = true;
                UserTrackHelper.ctrlClicked(CT.Button, "p_1_" + "最新最热");
                // The active label gets text_size_t3 at full opacity and the other text_size_t1 at
                // half, so switchText1 marks HOT and switchText3 marks LATEST.
                if (currentState == DataTasks.CatListTask.OrderType.HOT) {

                    switchText1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_t1));
                    switchText1.setAlpha(0.5f);
                    switchText3.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_t3));
                    switchText3.setAlpha(1f);
                    currentState = DataTasks.CatListTask.OrderType.LATEST;
                } else {
                    switchText3.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_t1));
                    switchText3.setAlpha(0.5f);
                    switchText1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_t3));
                    switchText1.setAlpha(1f);
                    currentState = DataTasks.CatListTask.OrderType.HOT;
                }
                // clearData sets totalCount back to -1, so the doRequest that follows passes its
                // size check and asks for page 1.
                clearData();
                hideErrorView();
                doRequest();
            }

        });

        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                UserTrackHelper.ctrlClicked(CT.Button, "p_0_" + "搜索");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(AppListActivity.this, SearchActivity.class);
                // The search screen receives the category under its own keys catType, catId and
                // catTitle.
                intent.putExtra("catType", mCatType);
                intent.putExtra("catId", mCatCode);
                intent.putExtra("catTitle", mCatName);
                startActivity(intent);
            }

        });

        // Selection always passes isscroll as true, so every selection may trigger a prefetch.
        mGridView.setOnItemSelectedListener(new ItemSelectedListener() {

            @Override
            public void onItemSelected(View parent, int position, boolean isscroll,
                    View itemView) {
                gridItemSelected(parent, position, true, itemView);
            }

        });

        // Requests the first page; the list is empty so the page number works out to 1.
        doRequest();

        // Paired with the unregister call in onDestroy.
        NetworkManager.instance().registerStateChangedListener(this);
        mGridView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(ViewGroup parent, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup parent, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                int lastPos = mGridView.getLastVisiblePosition();
                int loadCount = mDataList.size();
                Log.d("yanzhi-d", "onScroll firstVisibleItem-" + firstVisibleItem
                        + " visibleItemCount-" + visibleItemCount + " loadCount-" + loadCount);
                // 剩余不足4行时预加载下一页
                if ((loadCount - 1 - lastPos) / ROW_NUMBER <= 4) {
                    doRequest();
                }
            }

        });

        // Focus stays hidden until onDataLoadComplete calls showFocus.
        hideFocus();
        mLayout.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdatePageProperties();
    }

    /**
     * Key events stay off until the next load completes and re-enables them.
     */
    private void clearData() {
        totalCount = -1;
        mDataList.clear();
        setKeyEventEnable(false);
    }

    @Override
    protected void doRequest() {
        Log.d(TAG, "doRequest gridItemSelected " +
                isLoadding + " ,totalCount-" + totalCount +
                " ,mDataList.size-" + mDataList.size());
        // Stops requesting once every item the server reported is loaded.
        if (mDataList.size() != totalCount) {
            // Check and set happen inside one lock, so two callers can never both start a request.
            synchronized (mLoadingLock) {
                if (isLoadding) {
                    return;
                } else {
                    isLoadding = true;
                }
            }
            mNeedReuqest = false;
            this.showLoadding();
            // Next page from the count already loaded: 0 items gives page 1, 50 gives page 2, 100
            // gives page 3.
            int pageNumber = mDataList.size() / PAGE_SIZE + 1;
            DataMgr.getInstance().listClassSubject(mCatCode, Integer.parseInt(mCatType),
                    currentState, pageNumber, new _CatListDataIDataRequestListener(new WeakReference<AppListActivity>(
                    AppListActivity.this)));
        }
    }

    /**
     * Holds the activity only through a weak reference, so a pending request does not keep a
     * closed screen reachable.
     */
    private static class _CatListDataIDataRequestListener implements DataMgr.IDataRequestListener<_CatListData> {

        private final WeakReference<AppListActivity> ref;

        public _CatListDataIDataRequestListener(final WeakReference<AppListActivity> activityWeakReference) {
            ref = activityWeakReference;
        }

        @Override
        public boolean onRequestDone(boolean isSuccess, _CatListData result, AppstoreException e) {
            final AppListActivity activity = ref.get();

            // When the activity is gone the result is dropped and true is returned; otherwise the
            // request's own isSuccess is passed back.
            if (activity == null) {
                isSuccess = true;
            } else {
                activity.onDataLoadComplete(isSuccess, result, e);
            }
            return isSuccess;
        }
    }

    private void onDataLoadComplete(boolean isSuccess,
            _CatListData result, AppstoreException e) {

        if (isSuccess && result != null) {
            ImageView imgView = (ImageView) this.findViewById(R.id.app_list_title_icon);
            String catIcon = result.catIcon;
            // The category icon in the title is refreshed from each successful page.
            ImageHandler.display(ImageOptions.createImgParam(catIcon, ResUtil.CARD_IMG_TITLE_W, ResUtil.CARD_IMG_TITLE_H),
                    new OnImageLoadListener(imgView) {
                @Override
                public void onLoadFail(final View view, ImageLoadParam imageLoadParam) {
                super.onLoadFail(view, imageLoadParam);
                }
                @Override
                public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                    if(view!=null) {
                        ((ImageView) view).setImageBitmap(loadResult.bitmap);
                    }
                }
            });
            // Total is refreshed with every page, so doRequest stops once the list reaches it.
            totalCount = result.appCount;
            List<AppServerInfo> tmpList = result.appList;
            // Each server entry becomes a list item, with install status taken from
            // AppStatusManager at load time.
            for (AppServerInfo info: tmpList) {
                ListAppInfo listAppInfo = new ListAppInfo(info.getPackageName());
                listAppInfo.setTips(info.getAppTag());
                listAppInfo.setName(info.getAppName());
                listAppInfo.setAppId(info.getAppId());
                listAppInfo.setLogo(info.getAppIcon());
                listAppInfo.setDownloadTimes(info.getDownloadTimes());
                listAppInfo.setAppScore(info.getAppScore());
                listAppInfo.setStatus(AppStatusManager.getCurrentStatus(info.getPackageName()));
                mDataList.add(listAppInfo);
            }
            // The whole accumulated list is handed to the grid again, not only the new page.
            setDataList(mDataList);
        } else {
            // Only a network error re-arms the retry that onNetworkChanged performs.
            if (e != null && e.getAppstoreErrorCode() == AppstoreResultCode.NETWORK_ERROR) {
                mNeedReuqest = true;
            }
            // A missing subject or class shows the empty view; any other failure, including one
            // with no exception, shows the error view.
            if (e != null && (e.getAppstoreErrorCode() == AppstoreResultCode.SUBJECT_NOT_EXIST ||
            		e.getAppstoreErrorCode() == AppstoreResultCode.CLASS_NOT_EXIST)) {
                showNotDataView();
            } else {
                showErrorView();
            }
            // Moves focus to the search button when neither header button has it, so focus is not
            // left on a grid that gained nothing.
            if (!searchBtn.hasFocus() && !switchBtn.hasFocus()) {
                mLayout.requestFocus(searchBtn, View.FOCUS_DOWN);
                mLayout.resetFocused();
            }
        }
        // Runs on success and failure alike; the loading flag is cleared last, after the view is
        // ready for input again.
        showFocus();
        setKeyEventEnable(true);
        synchronized (mLoadingLock) {
            isLoadding = false;
        }
    }

    protected void gridItemSelected(View parent, int position, boolean isscroll, View itemView) {
        if (isscroll) {
            mCurPosition = position;
            // Prefetches when the selected row is within 4 rows of the loaded end; with 4 items
            // per row and 50 loaded, 50/4 is 12, so selecting in row 8 or later (position 32 on)
            // asks for more.
            int thisRow = mCurPosition / ROW_NUMBER;
            int loadCount = mDataList.size();
            if (loadCount / ROW_NUMBER - thisRow <= 4) {
                doRequest();
            }
        }
    }


    @Override
    public void onStatusChanged(AppStatus info) {
        // indexOf matches a probe built from only the package name, so finding the item depends on
        // ListAppInfo equality.
        ListAppInfo data = new ListAppInfo(info.getPackageName());
        int index = mDataList.indexOf(data);
        if (index >= 0) {
            ListAppInfo listData = mDataList.get(index);
            listData.setStatus(info.getStatus());
            listData.setProgress(info.getProgress());
            // Grid children cover only visible items, so the index is shifted by the first visible
            // position; off-screen items get null and only their data changes.
            View item = mGridView.getChildAt(index - mGridView.getFirstVisiblePosition());
            if (item != null) {
                TextView statusView = (TextView) item.findViewById(R.id.app_status);
                TextView tipsView = (TextView) item.findViewById(R.id.install_tips);
                setUpTips(statusView, tipsView, info.getStatus(), listData.getTips());
            }
        }
    }

    @Override
    public void onNetworkChanged(boolean avaliableChanged,
            NetConnectionType oldType, NetConnectionType currentType) {
        // Retries only when availability changed and the last request failed with a network error.
        if (avaliableChanged && mNeedReuqest) {
            doRequest();
        }
    }

    @Override
    protected void onListChildClick(View parent, int position) {
        Log.i(TAG, "onItemClick pos=" + position);
        // Offline clicks open the network dialog instead of the detail page.
        if (!NetworkManager.instance().isNetworkConnected()) {
            ASApplication.getInstance().showNetWorkDialog(false);
        } else {
            ListAppInfo data = mDataList.get(position);
            if (data != null) {
                // Tracking positions start at 2 because the search and switch buttons use p_0 and
                // p_1.
                int p = position + 2;
                String s = currentState == DataTasks.CatListTask.OrderType.HOT ? "最热" : "最新";
                UserTrackHelper.ctrlClicked(CT.Button, "p_" + p + "_" + data.getName(),
                        "apk_name=" + data.getPkName(), "app_name=" + data.getName(),
                        "class=" + s);
                startDetail(data.getPackageName(), data.getName());
            }
        }
    }

    @Override
    protected View onGetChildView(View convertView, final ListAppInfo data, int pos) {
        ALog.y("AppListActivity.onGetChildView  pos:"+pos);
        AppInfoCardLayout view = null;
        // Recycled cards are reused and fully rebound below.
        if (convertView == null) {
            view = (AppInfoCardLayout) mInflater.inflate(
                    R.layout.app_info_card,
                    null);
        } else {
            view = (AppInfoCardLayout) convertView;
        }
        ASRoundedImageView iconView = (ASRoundedImageView) view
                .findViewById(R.id.app_icon);
        // The default icon shows first, and the tag records which app the card now belongs to, so
        // a late image load can be checked against it.
        iconView.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
        iconView.setTag(data.getPackageName());
        ImageHandler.display(ImageOptions.createImgParam(data.getLogo(), ResUtil.CARD_IMG_LIST_W, ResUtil.CARD_IMG_LIST_H),
                new OnImageLoadListener(iconView) {
            @Override
            public void onLoadFail(final View view, ImageLoadParam imageLoadParam) {
            super.onLoadFail(view, imageLoadParam);
            }
            @Override
            public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                if(view!=null) {
                    // 复用的视图可能已绑定到其他应用
                    String name = (String)view.getTag();
                    if(name.equals(data.getPackageName())) {
                        ((ASRoundedImageView) view).setImageBitmap(loadResult.bitmap);
                    }
                }
            }
        });
        TextView appNameView = (TextView) view.findViewById(R.id.app_name);
        appNameView.setText(data.getName());

        TextView downloadCountView = (TextView) view.findViewById(R.id.download_times);
        // A missing download count leaves the label with an empty value.
        downloadCountView
                .setText("下载次数: " + (data.getDownloadTimes() != null ? data.getDownloadTimes() : ""));

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
        ratingBar.setRating(data.getAppScore());

        AppStatusEnum status = data.getStatus();
        TextView statusHint = (TextView) view.findViewById(R.id.app_status);
        TextView tipsView = (TextView) view.findViewById(R.id.install_tips);
        // Status and tips are drawn by the same call onStatusChanged uses for live updates.
        setUpTips(statusHint, tipsView, status, data.getTips());
        return view;
    }

    @Override
    protected String getListTitle() {
        return mCatName;
    }

    @Override
    protected FocusRelativeLayout getListHeaderView() {
        // This list has no header view.
        return null;
    }

    @Override
    protected void onDestroy() {
        NetworkManager.instance().unregisterStateChangedListener(this);
        super.onDestroy();
    }

    /**
     * Sends an empty property set when user tracking is on.
     */
    private void UpdatePageProperties() {
        if(UserTrackHelper.USERTRACK_ENABLE) {
            Properties properties = new Properties();
            UserTrackHelper.updatePageProperties(this, properties);
        }
    }

    @Override
    public String getDynamicPageName() {
        // Page name is "list_" followed by the category name, or just "list_" when no name was
        // passed.
        return "list_"+getListTitle();
    }
}
