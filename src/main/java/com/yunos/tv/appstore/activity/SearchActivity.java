/*
 * Keeps the typed keyword in mKeyWord and the shown results in mResults, which the grid adapter
 * reads. Key presses edit the keyword, and onKeyWordChanged redraws it and reschedules one search
 * 500 ms later. doSearch asks DataMgr, whose reply either fills mResults through showResult or
 * empties them through showTips. The wireless address updates whenever WebServer reports its root
 * URL. The listener and any pending search are removed in onDestroy.
 */
package com.yunos.tv.appstore.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aliyun.base.net.NetworkManager;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.taobao.statistic.CT;
import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.ASBaseActivity;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj._SearchData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.widget.ASRoundedImageView;
import com.yunos.tv.appstore.widget.AsFocusFlipGridView;
import com.yunos.tv.appstore.widget.GridFocusPositionManager;
import com.yunos.tv.appstore.wifi.WebServer;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;

/**
 * Search page. Letters and digits typed on the remote build the keyword; each change searches
 * (optionally inside the category that AppListActivity passes) and shows the results in a grid
 * that leads to the detail page. An empty keyword, an empty result or a failed search shows the
 * tips with the LAN install address of the wireless install server.
 */
public class SearchActivity extends ASBaseActivity implements WebServer.IRootChangedListener {
    private static final String TAG = "SearchActivity";
    /**
     * Intent extra keys. catType and catId narrow the search, and catTitle replaces the page
     * title.
     */
    public static final String KEY_CATTYPE = "catType";
    public static final String KEY_CATID = "catId";
    public static final String KEY_CATTITLE = "catTitle";
    /**
     * Milliseconds to wait after the last key. Typing "abc" quickly sends one search for "abc"
     * instead of three.
     */
    private static final int SEARCH_DELAY = 500;
    /**
     * Two cards per row in the result grid.
     */
    private static final int COLUMNS = 2;

    private String mCatType;
    private String mCatId;
    /**
     * Holds only lower-case letters and digits, as dispatchKeyEvent builds it.
     */
    private final StringBuilder mKeyWord = new StringBuilder();
    /**
     * Backs ResultAdapter, and is cleared whenever the tips are shown.
     */
    private final ArrayList<AppServerInfo> mResults = new ArrayList<AppServerInfo>();
    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();

    private GridFocusPositionManager mLayout;
    private AsFocusFlipGridView mGridView;
    private TextView mInputView;
    private TextView mResultTitle;
    private TextView mTipsText;
    private TextView mWirelessAddress;
    private View mNoDataView;
    private LayoutInflater mInflater;
    private ResultAdapter mAdapter;

    /**
     * A single instance, so removeCallbacks can cancel a pending search when the keyword changes
     * again.
     */
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            doSearch();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Both may be null when the page is started without a category; they are passed to
        // DataMgr.search as they are.
        mCatType = getIntent().getStringExtra(KEY_CATTYPE);
        mCatId = getIntent().getStringExtra(KEY_CATID);
        String catTitle = getIntent().getStringExtra(KEY_CATTITLE);

        mInflater = getLayoutInflater();
        mLayout = (GridFocusPositionManager) findViewById(R.id.search_root);
        mLayout.setSelector(new StaticFocusDrawable(LocalResManager.instance().getCardFocusDrawable()));
        mGridView = (AsFocusFlipGridView) findViewById(R.id.result_gridview);
        mLayout.setGridView(mGridView);
        mInputView = (TextView) findViewById(R.id.search_input_key);
        mResultTitle = (TextView) findViewById(R.id.search_result_title);
        mTipsText = (TextView) findViewById(R.id.search_tips_text);
        mWirelessAddress = (TextView) findViewById(R.id.wireless_install_address);
        mNoDataView = findViewById(R.id.layout_search_nodata);
        // Without a category title the layout's own title stays.
        if (!StringUtil.isBlank(catTitle)) {
            ((TextView) findViewById(R.id.title_text)).setText(catTitle);
        }

        mGridView.setNumColumns(COLUMNS);
        mGridView.setHorizontalSpacing(ResUtil.getDimension(R.dimen.list_horizontal_spacing));
        mGridView.setVerticalSpacing(ResUtil.getDimension(R.dimen.list_horizontal_spacing));
        mAdapter = new ResultAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onResultClick(position);
            }
        });

        // The page starts with the empty-keyword tip and the grid hidden.
        showTips(R.string.search_input_tip1);
        // Registered here and removed in onDestroy; the address view fills in once the server
        // reports its URL.
        WebServer.registerListener(this);
    }

    @Override
    public void onUrlChanged(final boolean success, final String newRootUrl) {
        // The server may report from its own thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mWirelessAddress.setText("http://" + newRootUrl);
                } else {
                    mWirelessAddress.setText(R.string.fail_to_get_wireless_address);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // 0 means no character: the key is delete or clear.
        char c = 0;
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // The key code range maps onto letters: KEYCODE_C is two after KEYCODE_A, so it gives
            // 'c'.
            c = (char) ('a' + keyCode - KeyEvent.KEYCODE_A);
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            c = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // Number pad digits give the same characters as the top row.
            c = (char) ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0);
        } else if (keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_CLEAR) {
            // Other keys, including the D-pad, go on to normal handling, so focus can still move
            // through the grid.
            return super.dispatchKeyEvent(event);
        }
        // Both down and up of a handled key are consumed, but only the down edits the keyword.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (c != 0) {
                mKeyWord.append(c);
            } else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
                // CLEAR empties the keyword. DEL removes the last character; on an empty keyword
                // it removes nothing but still refreshes.
                mKeyWord.setLength(0);
            } else if (mKeyWord.length() > 0) {
                mKeyWord.deleteCharAt(mKeyWord.length() - 1);
            }
            onKeyWordChanged();
        }
        // Returning true keeps handled keys from reaching the views, so letters do not act on the
        // grid.
        return true;
    }

    private void onKeyWordChanged() {
        mInputView.setText(mKeyWord);
        // Cancels any pending search, so only the last keyword in a burst is searched.
        mHandler.removeCallbacks(mSearchRunnable);
        if (mKeyWord.length() == 0) {
            // An empty keyword shows the first tip at once and sends no search.
            showTips(R.string.search_input_tip1);
        } else {
            mHandler.postDelayed(mSearchRunnable, SEARCH_DELAY);
        }
    }

    private void doSearch() {
        // Captured now so the reply can be compared with the keyword current at reply time.
        final String keyWord = mKeyWord.toString();
        DataMgr.getInstance().search(keyWord, mCatType, mCatId, 1, new DataMgr.IDataRequestListener<_SearchData>() {
            @Override
            public boolean onRequestDone(boolean success, _SearchData result, AppstoreException e) {
                // A reply to an older keyword is dropped.
                if (isFinishing() || !keyWord.equals(mKeyWord.toString())) {
                    return true;
                }
                // A successful reply fills the grid; showResult still falls back to the no-data
                // tip when the list is empty.
                if (success && result != null) {
                    UserTrackHelper.doSearch(keyWord);
                    showResult(result);
                } else if (e != null && e.getAppstoreErrorCode() == AppstoreResultCode.SEARCH_RESULT_IS_NULL) {
                    UserTrackHelper.doSearch(keyWord);
                    showTips(R.string.search_nodata);
                    return true;
                } else {
                    // Any other failure, or a success with a null result, shows the load-failure
                    // tip.
                    showTips(R.string.data_load_fail);
                }
                return success;
            }
        });
    }

    private void showResult(_SearchData result) {
        // Replaces the previous results wholesale; a null appList counts as empty.
        mResults.clear();
        if (result.appList != null) {
            mResults.addAll(result.appList);
        }
        mAdapter.notifyDataSetChanged();
        if (mResults.isEmpty()) {
            showTips(R.string.search_nodata);
            return;
        }
        // The title shows result.appCount between two strings, not the size of mResults.
        mResultTitle.setText(getString(R.string.search_result1) + result.appCount + getString(R.string.search_result2));
        showView(mResultTitle);
        hideView(mNoDataView);
        showView(mGridView);
        // Selects the first card and gives the grid focus, so the remote can move through the
        // results at once.
        mGridView.setSelection(0);
        mGridView.requestFocus();
    }

    private void showTips(int textId) {
        // Clearing here drops the old cards, so the hidden grid holds nothing that could be
        // clicked.
        mResults.clear();
        mAdapter.notifyDataSetChanged();
        mTipsText.setText(textId);
        hideView(mResultTitle);
        hideView(mGridView);
        showView(mNoDataView);
    }

    private void onResultClick(int position) {
        // Without a network the detail page is not opened. The dialog offers the settings screen,
        // and cancelling leaves this page open.
        if (!NetworkManager.instance().isNetworkConnected()) {
            ASApplication.getInstance().showNetWorkDialog(false);
            return;
        }
        // The position indexes mResults directly, since the adapter maps positions one to one.
        AppServerInfo info = mResults.get(position);
        // The tracking name is p_<position>_<appName>; e.g. position 3 of an app named Foo gives
        // p_3_Foo.
        UserTrackHelper.ctrlClicked(CT.Button, "p_" + position + "_" + info.appName,
                "apk_name=" + info.packageName, "app_name=" + info.appName, "keyword=" + mKeyWord);
        startDetail(info.packageName, info.appName);
    }

    @Override
    public String getDynamicPageName() {
        // A fixed tracking name, used in place of the class-derived one from ASBaseActivity.
        return "search";
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cards read the app's state when drawn: back from the detail page, they show it anew.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending search from running after the page is gone, then detaches from
        // WebServer.
        mHandler.removeCallbacks(mSearchRunnable);
        WebServer.unRegisterListener(this);
        super.onDestroy();
    }

    /**
     * Draws mResults as cards. Count and items read the list directly, so each change to the list
     * must be followed by notifyDataSetChanged.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled card when one is given, so every field below is reset, because it
            // may still hold another app's data.
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.app_info_card, null);
            final AppServerInfo info = mResults.get(position);
            ASRoundedImageView iconView = (ASRoundedImageView) view.findViewById(R.id.app_icon);
            // Sets the default icon first, so a recycled card does not show the previous app's
            // icon while the new one loads.
            iconView.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
            // The tag marks which app the card now shows; the load callback checks it before
            // setting the bitmap.
            iconView.setTag(info.packageName);
            ImageHandler.display(ImageOptions.createImgParam(info.appIcon, ResUtil.CARD_IMG_SEARCH_W, ResUtil.CARD_IMG_SEARCH_H),
                    new OnImageLoadListener(iconView) {
                @Override
                public void onLoadComplete(View v, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                    // A reused card may already show another app.
                    if (v != null && loadResult != null && info.packageName != null && info.packageName.equals(v.getTag())) {
                        ((ASRoundedImageView) v).setImageBitmap(loadResult.bitmap);
                    }
                }
            });
            ((TextView) view.findViewById(R.id.app_name)).setText(info.appName);
            ((TextView) view.findViewById(R.id.download_times)).setText(
                    getString(R.string.download_count) + (info.downloadTimes != null ? info.downloadTimes : ""));
            ((RatingBar) view.findViewById(R.id.ratingbar)).setRating(info.appScore);

            TextView statusView = (TextView) view.findViewById(R.id.app_status);
            TextView tipsView = (TextView) view.findViewById(R.id.install_tips);
            AppStatusEnum status = AppStatusManager.getCurrentStatus(info.packageName);
            // Both views start hidden, since a recycled card may still show one of them.
            hideView(statusView);
            hideView(tipsView);
            // Installed wins over an update, and either wins over the server tag. With none of
            // these, both views stay hidden.
            if (status == AppStatusEnum.INSTALLED) {
                tipsView.setText("已安装");
                showView(tipsView);
            } else if (status == AppStatusEnum.WAIT_UPDATE || status == AppStatusEnum.UPDATE_CANCEL) {
                tipsView.setText("可更新");
                showView(tipsView);
            } else if (!StringUtil.isBlank(info.appTag)) {
                statusView.setText(info.appTag);
                showView(statusView);
            }
            return view;
        }
    }
}
