/*
 * Download-queue entry for one app. It extends BaseAppInfo with download fields (URLs, local URI,
 * md5, progress, size text, source and way) and stamps the request time when it is built. clone
 * copies every field into a fresh instance. getSorCoef exposes the request time as the base
 * class's sort coefficient, so entries order by when they were requested.
 */
package com.yunos.tv.appstore.vo;

import com.yunos.tv.as.lib.ValueUtil;

/**
 * 进入下载队列的应用信息
 * 
 */
public class DownloadingAppInfo extends BaseAppInfo implements Cloneable {
    /**
     * 下载链接
     */
    private String apkUrl;

    private String catCode;

    /**
     * 来源
     */
    private String from;

    /**
     * 图标地址
     */
    private String iconUrl;

    private String id;
    /**
     * 本地地址
     */
    private String localUri;

    /**
     * md5 值
     */
    private String md5;

    /**
     * 下载进度
     */
    private int progress;

    /**
     * 该 app 下载请求时间戳
     */
    private long requestTime = System.currentTimeMillis();

    /**
     * 大小格式化字符串
     */
    private String sizeString;

    /**
     * 下载方式
     */
    private String way;

    /**
     * The package name goes to BaseAppInfo; requestTime takes the current time from its field
     * initializer as each instance is built.
     */
    public DownloadingAppInfo(String pkName) {
        super(pkName);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return ValueUtil.printBean(this, DownloadingAppInfo.class);
    }

    /**
     * Builds the copy through the constructor instead of super.clone, then copies fields one at a
     * time. A field added to this class or to BaseAppInfo is lost in copies unless it is also
     * listed here. Nothing shown here throws CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DownloadingAppInfo app = new DownloadingAppInfo(this.packageName);
        app.apkUrl = this.apkUrl;
        app.catCode = this.catCode;
        app.from = this.from;
        app.iconUrl = this.iconUrl;
        app.id = this.id;
        app.localUri = this.localUri;
        app.md5 = this.md5;
        app.name = this.name;
        app.packageName = this.getPackageName();
        app.progress = this.progress;
        // Overwrites the constructor's fresh timestamp, so the copy keeps the original's request
        // time and sorts in the same place.
        app.requestTime = this.requestTime;
        app.sizeString = this.sizeString;
        app.status = this.status;
        app.type = this.type;
        app.versionCode = this.versionCode;
        app.versionName = this.versionName;
        app.way = this.way;

        return app;
    }

    public String getWay() {
        return way;
    }

    public void setWay(String way) {
        this.way = way;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public String getCatCode() {
        return catCode;
    }

    public void setCatCode(String catCode) {
        this.catCode = catCode;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSizeString() {
        return sizeString;
    }

    public void setSizeString(String sizeString) {
        this.sizeString = sizeString;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The sort key is the request timestamp in milliseconds: an app requested at 1000 sorts before
     * one requested at 2000 under an ascending order on this value.
     */
    @Override
    protected long getSorCoef() {
        return requestTime;
    }
}
