/*
 * Acts as a singleton front for app data. init starts the underlying subsystems once. Each request
 * method wraps its listener in a DataTasks task and runs it on a thread pool that is created on
 * first use. destroy shuts that pool down, and a later request builds a new one. Update queries
 * are passed straight to UpdateMgr.
 */
package com.yunos.tv.appstore.business;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.yunos.tv.appstore.broadcast.PackageActionMgr;
import com.yunos.tv.appstore.business.util.AppOperatorHelper;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.as.lib.ALog;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 通用数据管理类
 * <p/>
 * <b>封装 底层数据读取</b>
 * 
 *
 */
public class DataMgr {

    private static DataMgr instance = new DataMgr();
    private ThreadPoolExecutor mThreadPool;

    public static DataMgr getInstance() {
        return instance;
    }

    private DataMgr() {
    }

    /** 资源，管理app数据初始化 * */
    public void init(Context ctx) {
        // The subsystem inits run in this order on the calling thread, and UpdateMgr's check task
        // is started last.
        AppInfoManager.getInstance().init();
        PackageActionMgr.init(ctx);
        AppOperatorHelper.init();
        DownloadHelper.init(ctx);
        UpdateMgr.getInstance().startCheckTask();
        ALog.y("DataMgr.init  done!");
    }

    public void destroy() {
        // After shutdown, tasks already queued still run. Clearing the field makes the next
        // doRequest create a fresh pool.
        if (mThreadPool != null) {
            mThreadPool.shutdown();
            mThreadPool = null;
        }
    }

    /**
     * 查询 已经下载,下载中,安装过得app (查询我的应用)
     *
     * @param listener 数据请求监听
     */
    public void requestManage(IDataRequestListener<List<ListAppInfo>> listener) {
        DataTasks.QueryManageTask task = new DataTasks.QueryManageTask(listener);
        doRequest(task);
    }

    public boolean isUpdateable(String packageName) {
        return UpdateMgr.getInstance().isUpdateable(packageName);
    }

    public boolean isUpdating(String packageName) {
        return UpdateMgr.getInstance().isUpdating(packageName);
    }

    /**
     * 根据包名获取已经安装的应用的图标
     *
     * @param packageName
     * @param listener
     */
    public void requestInstalledAppIcon(String packageName, IDataRequestListener<Drawable> listener) {
        DataTasks.getInstalledAppIconTask task = new DataTasks.getInstalledAppIconTask(packageName, listener);
        doRequest(task);
    }

    /**
     * 获取本地apk的图标
     *
     * @param apkPath apk文件路径
     * @param listener
     */
    public void requestUnInstalledAppIcon(String apkPath, IDataRequestListener<Drawable> listener) {
        DataTasks.getUnInstalledAppIconTask task = new DataTasks.getUnInstalledAppIconTask(apkPath, listener);
        doRequest(task);
    }

    // / ################## 异步任务和结果回调监听 ##################
    // 数据请求异步任务

    private <I extends AbsDataTask<?>> void doRequest(I task) {
        // The pool is created lazily on the first request.
        if (mThreadPool == null || mThreadPool.isShutdown()) {
            initialize();
        }
        mThreadPool.execute(task);// 执行请求
    }

    /**
     * Initialize thread pool
     * <p/>
     */
    private void initialize() {
        if (mThreadPool == null) {
            int processorsNumber = Runtime.getRuntime().availableProcessors();
            // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the
            // core size of 1 only when the queue is full. Tasks therefore run one at a time in
            // submission order.
            mThreadPool = new ThreadPoolExecutor(1, processorsNumber + 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // A task the pool rejects is dropped silently, and its listener is never called.
            mThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    /**
     * 数据请求结果 返回监听
     */
    public static interface IDataRequestListener<T> {
        /**
         * 数据返回反馈
         *
         * @param success 是否成功
         * @param data    返回数据
         * @param e       异常信息
         */
        public boolean onRequestDone(boolean success, T data, AppstoreException e);
    }

}
