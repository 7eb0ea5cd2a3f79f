/*
 * Carries one app status change (package name, new status, optional app info and download
 * progress) as the payload that AppStatusManager hands to its listeners.
 */
package com.yunos.tv.appstore.business;

import com.yunos.tv.appstore.vo.BaseAppInfo;

/**
 * 应用状态（用于app状态改变消息传递）
 */
public class AppStatus {

    private String packageName;
    BaseAppInfo appInfo;
    AppStatusEnum status;

    // 在下载中时，有下载进度
    int progress;

    /**
     * 创建一个app状态改变
     * 
     * @param packageName
     *            app的包名
     * @param status
     *            app改变后状态
     */
    public AppStatus(String packageName, AppStatusEnum status) {
        // This constructor leaves appInfo null and progress 0, so listeners must not assume app
        // info is present.
        this.packageName = packageName;
        this.status = status;
    }

    public AppStatus(BaseAppInfo appInfo, AppStatusEnum status) {
        // The package name is read from appInfo, so appInfo must not be null here.
        this.packageName = appInfo.getPkName();
        this.appInfo = appInfo;
        this.status = status;
    }

    public AppStatus(BaseAppInfo appInfo, AppStatusEnum status, int progress) {
        // The status change is built as in the two-argument constructor, then the progress is
        // added.
        this(appInfo, status);
        this.progress = progress;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public BaseAppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(BaseAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public AppStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AppStatusEnum status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
