/*
 * Gives the app one place to start its server requests: each public method builds a task from
 * DataTasks with its parameters and listener, and hands it to a thread pool that runs it off the
 * caller's thread. Most requests also get the shared error listener, which shows the network
 * dialog on network failures. The download-count sync and the self-update check are sent without
 * it. The pool is created on the first request, and destroy() shuts it down and drops it, so the
 * next request builds a fresh one.
 */
package com.yunos.tv.appstore.net;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj._CatListData;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.net.obj._SearchData;
import com.yunos.tv.appstore.net.obj._SelfUpdateData;
import com.yunos.tv.appstore.net.obj._TopListData;
import com.yunos.tv.appstore.net.obj._TypedData;
import com.yunos.tv.appstore.net.obj._WifiRecData;
import com.yunos.tv.as.lib.ALog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataMgr {

    public static final String TAG_DATA = "alimarket_data";

    /**
     * Created on the first getInstance() call and never cleared afterwards.
     */
    private static DataMgr instance;

    public static DataMgr getInstance() {
        if (instance == null) {
            instance = new DataMgr();
        }
        return instance;
    }

    /**
     * Null until the first request and again after destroy(); doRequest() creates it on demand.
     */
    private ThreadPoolExecutor mThreadPool;

    private DataMgr() {

    }

    public void syncDtime(String packageName, IDataRequestListener<BaseResult> listener) {
        DataTasks.SyncDtimeTask task = new DataTasks.SyncDtimeTask(packageName, listener);
        doRequest(task);
    }

    public void detail(String appId, String pkName, IDataRequestListener<_DetailData> listener) {
        DataTasks.DetailTask task = new DataTasks.DetailTask(appId, pkName, listener);
        doRequestWithCommonError(task);
    }

    public void search(String keyWord, String catType, String catId, int pageNum,
            IDataRequestListener<_SearchData> listener) {
        DataTasks.SearchTask task = new DataTasks.SearchTask(keyWord, catType, catId, pageNum,
                listener);
        doRequestWithCommonError(task);
    }

    /**
     * Returns the copy the home task holds in memory, or null when there is none, and queues a
     * network request only when forceReload is set or no copy exists. With a cached copy and
     * forceReload false, the caller gets the copy at once and no task is queued. With forceReload
     * true, it gets the same copy now and the task is still queued to fetch fresh data for the
     * listener.
     */
    public _HomeData requestHomeData(IDataRequestListener<_HomeData> listener, boolean forceReload) {
        DataTasks.HomeTask task = new DataTasks.HomeTask(listener);
        _HomeData result = task.getCahcedFromMemory();
        if (forceReload || result == null) {
            this.doRequestWithCommonError(task);
        }
        if (result != null) {
            ALog.d("alimarket-data", "requestHomeData getCahcedFromMemory , not null");
        }
        return result;
    }

    public void typedRec(String module, IDataRequestListener<_TypedData> listener) {
        DataTasks.TypedRecTask task = new DataTasks.TypedRecTask(module, listener);
        this.doRequestWithCommonError(task);
    }

    public void listClassSubject(String catCode, int catType,
            DataTasks.CatListTask.OrderType orderType, int pageNum, int itemPerPage,
            IDataRequestListener<_CatListData> listener) {
        DataTasks.CatListTask task = new DataTasks.CatListTask(catCode, catType, orderType, pageNum,
                itemPerPage, listener);
        this.doRequestWithCommonError(task);
    }

    /**
     * Same request as the overload above, with the page size fixed at 50 items.
     */
    public void listClassSubject(String catCode, int catType,
            DataTasks.CatListTask.OrderType orderType, int pageNum,
            IDataRequestListener<_CatListData> listener) {
        DataTasks.CatListTask task = new DataTasks.CatListTask(catCode, catType, orderType, pageNum,
                50, listener);
        this.doRequestWithCommonError(task);
    }

    public void requestWifiRec(IDataRequestListener<_WifiRecData> listener) {
        DataTasks.WifiRecTask task = new DataTasks.WifiRecTask(listener);
        this.doRequestWithCommonError(task);
    }

    public void checkSelfUpdate(IDataRequestListener<_SelfUpdateData> listener) {
        // The app's own package name is the only parameter; the built parameters are logged before
        // the task is queued.
        DataTasks.SelfUpdateTask task = new DataTasks.SelfUpdateTask(ASApplication.getInstance()
                .getPackageName(), listener);
        ALog.d("SelfUpdate", "request params: " + task.buildParam());
        this.doRequest(task);
    }

    public void requestTopData(String rankId, IDataRequestListener<_TopListData> listener) {
        DataTasks.TopListTask task = new DataTasks.TopListTask(rankId, listener);
        this.doRequestWithCommonError(task);
    }

    /**
     * Attaches mComErrorListener before queueing, so a network error in this task brings up the
     * network dialog.
     */
    private <I extends AbsDataTask<?>> void doRequestWithCommonError(I task) {
        task.setErrorListener(mComErrorListener);
        doRequest(task);
    }

    /**
     * ThreadPoolExecutor.execute() takes a Runnable, so every AbsDataTask is one. The pool is
     * built first if there is none yet.
     */
    private <I extends AbsDataTask<?>> void doRequest(I task) {
        if (mThreadPool == null || mThreadPool.isShutdown()) {
            initialize();
        }
        mThreadPool.execute(task);
    }

    private void initialize() {
        if (mThreadPool == null) {
            // One core thread with an unbounded LinkedBlockingQueue: the executor adds threads
            // beyond the core size only when the queue refuses a task, which an unbounded queue
            // never does, so tasks run one at a time in the order they were queued. DiscardPolicy
            // drops a rejected task silently instead of throwing.
            mThreadPool = new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors() + 1,
                    0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            mThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    /**
     * shutdown() still lets already queued tasks finish; clearing the field makes the next request
     * build a new pool.
     */
    public void destroy() {
        if (mThreadPool != null) {
            mThreadPool.shutdown();
            mThreadPool = null;
        }
    }

    /**
     * Each task reports its success flag, parsed result and error through this callback.
     */
    public static interface IDataRequestListener<T extends BaseResult> {
        public boolean onRequestDone(boolean success, T result, AppstoreException e);
    }

    public static interface IErrorListener {
        public void onError(AppstoreException e);
    }

    /**
     * Shared by every task sent through doRequestWithCommonError(). A null error, or any code
     * other than NETWORK_ERROR, is ignored; NETWORK_ERROR asks the application to show its network
     * dialog with the argument false.
     */
    private IErrorListener mComErrorListener = new IErrorListener() {

        @Override
        public void onError(AppstoreException e) {
            if (e != null) {
                switch (e.getAppstoreErrorCode()) {
                    case NETWORK_ERROR:
                        ASApplication.getInstance().showNetWorkDialog(false);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Exposes the same listener instance that doRequestWithCommonError() attaches.
     */
    public IErrorListener getComErrorListener() {
        return mComErrorListener;
    }

}
