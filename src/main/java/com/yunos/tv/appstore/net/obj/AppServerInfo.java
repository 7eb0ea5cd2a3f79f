/*
 * Holds one app as the server describes it, in public fields, with read-only getters for part of
 * them; toString hands this object and its class to ValueUtil.printBean.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.io.Serializable;

/**
 * 服务端返回的应用信息
 */
public class AppServerInfo implements Serializable {

    /**
     * Fixed serialization id; Java matches stored instances against this class by it.
     */
    private static final long serialVersionUID = 1L;

    public String appId;
    public String appName;
    public String appIcon;
    public float appScore;
    public String appTag;
    /**
     * 应用大小，如 "12.56M"
     */
    public String appSize;
    public String appVersion;
    public int verNumber;
    public String apkUrl;
    public String sha1;
    public String action;
    public int rank;
    public String downloadTimes;
    public String packageName;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public float getAppScore() {
        return appScore;
    }

    public String getAppTag() {
        return appTag;
    }

    public String getDownloadTimes() {
        return downloadTimes;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return ValueUtil.printBean(this, AppServerInfo.class);
    }
}
