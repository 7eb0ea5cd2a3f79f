/*
 * Row model for an app list: the display fields of one entry plus a sort time that replaces the
 * sort coefficient, so sorting a list of these puts the smallest sortTime first. Equality stays by
 * package name as in BaseAppInfo.
 */
package com.yunos.tv.appstore.vo;

import android.graphics.drawable.Drawable;

/**
 * 列表中的一个应用 (my apps, category list).
 */
public class ListAppInfo extends BaseAppInfo {

    private String appPath;

    private String logo;

    private Drawable icon;

    private String size;

    private String tips;

    private String appId;

    private String downloadTimes;

    private float appScore;

    private int progress;

    /**
     * Returned as the sort coefficient; the default 0 ties with every other entry whose time was
     * never set.
     */
    private long sortTime;

    public ListAppInfo(String pkName) {
        super(pkName);
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDownloadTimes() {
        return downloadTimes;
    }

    public void setDownloadTimes(String downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public float getAppScore() {
        return appScore;
    }

    public void setAppScore(float appScore) {
        this.appScore = appScore;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    @Override
    public long getSorCoef() {
        return sortTime;
    }
}
