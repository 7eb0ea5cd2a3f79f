/*
 * Drives the home page load. On creation it starts the self-update check, and then either shows
 * _HomeData passed in the launching intent (only right after setHomeData) or requests fresh data
 * from DataMgr. doRequest disables key events, shows loading and stops focus; onDataLoadComplete
 * undoes all three whichever way the request ends. The inherited mNeedReuqest flag records whether
 * the shown data still needs a network refresh: it is set on failure or when the data did not come
 * from the network.
 */
package com.yunos.tv.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aliyun.base.net.NetworkManager;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.BaseHomeActivity;
import com.yunos.tv.appstore.business.util.DownloadedFileListener;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.selfupdate.SelfUpdate;

import java.lang.ref.WeakReference;

public class HomeActivity extends BaseHomeActivity {

    private final String TAG = "HomeActivity";

    // whether is first Launch Home Activity.
    public static Boolean isFirstLaunch = false;

    public static final String KEY_HOMEDATA = "HomeData";
    public static final String KEY_REQUEST_SUCCESS = "requestSuccess";

    @Override
    protected String getPageTitle() {
        return ResUtil.getString(R.string.home_title);
    }

    @Override
    protected void doRequest() {
        setKeyEventEnable(false);

        showLoadding();
        stopFocus();
        DataMgr.getInstance().requestHomeData(
                new _HomeDataIDataRequestListener(new WeakReference<HomeActivity>(this)), true);
        // Cleared as soon as the request is issued; onDataLoadComplete sets it again on failure or
        // when the data did not come from the network.
        mNeedReuqest = false;
    }

    private void onDataLoadComplete(boolean success, _HomeData result, AppstoreException e) {
        hideLoadding();
        if (success) {
            // Data from any source other than NET is still displayed, but it is flagged so that it
            // is requested again later.
            if(result.mDataSource!= BaseResult.DataSource.NET){
                mNeedReuqest = true;
            }
            mAdapter.parseHomeData(result);
            onRequestSuccess();
        } else {
            mNeedReuqest = true;
            onRequestError();
        }
        // Focus and key events are restored on both the success and the failure path.
        startFocus();

        setKeyEventEnable(true);
    }

    /**
     * Tells Home Activity to take its data from the launching intent.
     */
    public static void setHomeData(){
        isFirstLaunch = true;
    }

    /*
     * Starts the self-update check.
     */
    private void startUpdateApp() {

        SelfUpdate selfUpdate = SelfUpdate.getInstance();
        selfUpdate.selfUpdateStart();
    }

    private void stopUpdateApp() {

        SelfUpdate selfUpdate = SelfUpdate.getInstance();
        selfUpdate.selfUpdateStop();
        SelfUpdate.destroyInstance();
    }

    private void startListenDownloadedFilesChange() {

        DownloadedFileListener listener = DownloadedFileListener.getInstance();
        listener.startWatching();
    }

    private void stopListenDownloadedFilesChange() {

        DownloadedFileListener listener = DownloadedFileListener.getInstance();
        listener.stopWatching();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        startUpdateApp();

        Log.d(TAG, "HomeActivity launched! isFirstLaunch=" + isFirstLaunch);
        if (isFirstLaunch) {
            isFirstLaunch = false;
            setKeyEventEnable(false);

            Intent intent = getIntent();
            _HomeData mHomeData = (_HomeData) intent
                    .getSerializableExtra(HomeActivity.KEY_HOMEDATA);
            // A missing KEY_REQUEST_SUCCESS extra defaults to false, which means a request is
            // needed.
            mNeedReuqest = !(intent.getBooleanExtra(
                    HomeActivity.KEY_REQUEST_SUCCESS, false));
            if (!mNeedReuqest) {
                Log.d(TAG, "use net data");
            } else {
                Log.d(TAG, "use cache data");
            }
            if (mHomeData != null) {

                mAdapter.parseHomeData(mHomeData);
                onRequestSuccess();
            } else {
                // With no home data in the intent, a connected device requests it. The early
                // return skips setKeyEventEnable(true) because onDataLoadComplete re-enables keys.
                // Offline, the error view and network dialog are shown instead.
                if (NetworkManager.instance().isNetworkConnected()) {

                    doRequest();
                    return;
                }
                else{
                    onRequestError();
                    ASApplication.getInstance().showNetWorkDialog(false);
                }
            }

            setKeyEventEnable(true);

        } else {
            doRequest();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops the self-update check and destroys its singleton, so the next creation starts with
        // a new instance.
        stopUpdateApp();
    }

    private static class _HomeDataIDataRequestListener implements
            DataMgr.IDataRequestListener<_HomeData> {

        private final WeakReference<HomeActivity> ref;

        public _HomeDataIDataRequestListener(WeakReference<HomeActivity> homeActivityWeakReference) {
            ref = homeActivityWeakReference;
        }

        @Override
        public boolean onRequestDone(boolean success, _HomeData result, AppstoreException e) {
            HomeActivity he = ref.get();
            if (he == null) {
                return true;
            }
            he.onDataLoadComplete(success, result, e);
            // Unlike the ranking listener, this returns the request's success flag; it returns
            // true when the activity has already been collected.
            return success;
        }
    }
}
