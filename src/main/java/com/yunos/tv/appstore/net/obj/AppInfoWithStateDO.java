/*
 * Holds one app for display in the store: server display data, fixed at construction through
 * Builder, plus a mutable status and progress set through setters. Builder takes several numeric
 * fields as strings and parses them, or copies a whole AppServerInfo in fromAppServerInfo. The
 * constructor reads every builder field but neither status nor progress, so each new object starts
 * at AppStatusEnum.UNKNOWN with progress 0. getMockObject and getMockObjects supply fixed sample
 * data.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * 对应应用状态枚举，以及持有自服务器分发的显示数据
 */
public class AppInfoWithStateDO {
    /**
     * backgroundImage and prospectImage are set only through their builder methods;
     * fromAppServerInfo does not fill them.
     */
    private String backgroundImage;
    private String prospectImage;
    private int rankType;
    private String appId;
    private String tag;
    private String downloadTimes;
    private float appScore;
    private String appIcon;
    private String appName;
    private String packageName;
    private int rank;
    private String action;
    /**
     * The only field with a default; the constructor leaves it untouched, so only setStatus
     * changes it.
     */
    private AppStatusEnum status = AppStatusEnum.UNKNOWN;
    private String apkUrl;
    /**
     * Stays null after fromAppServerInfo unless appType was called on the builder first.
     */
    private AppTypeEnum appType;
    private int verCode;
    private String verName;
    private String iconUrl;
    private String size;
    /**
     * Not set by the builder; stays 0 until setProgress is called.
     */
    private int progress;
    private String sha1;

    public String getBackgroundImage() {
        return backgroundImage;
    }


    public String getProspectImage() {
        return prospectImage;
    }


    public int getRankType() {
        return rankType;
    }


    public String getAppId() {
        return appId;
    }


    public String getTag() {
        return tag;
    }


    public String getDownloadTimes() {
        return downloadTimes;
    }


    public float getAppScore() {
        return appScore;
    }


    public String getAppIcon() {
        return appIcon;
    }


    public String getAppName() {
        return appName;
    }


    public String getPackageName() {
        return packageName;
    }


    public int getRank() {
        return rank;
    }


    public String getAction() {
        return action;
    }


    /**
     * Returns apkUrl, not iconUrl or appIcon.
     */
    public String getUrl() {
        return apkUrl;
    }


    public AppTypeEnum getAppType() {
        return appType;
    }


    public int getVerCode() {
        return verCode;
    }


    public String getVerName() {
        return verName;
    }


    public String getIconUrl() {
        return iconUrl;
    }


    public String getSize() {
        return size;
    }

    public String getSha1() {
        return sha1;
    }

    public AppInfoWithStateDO(Builder builder) {
        this.backgroundImage = builder.backgroundImage;
        this.prospectImage = builder.prospectImage;
        this.rankType = builder.rankType;
        this.appId = builder.appId;
        this.tag = builder.tag;
        this.downloadTimes = builder.downloadTimes;
        this.appScore = builder.appScore;
        this.appIcon = builder.appIcon;
        this.appName = builder.appName;
        this.packageName = builder.packageName;
        this.rank = builder.rank;
        this.action = builder.action;
        this.verCode = builder.verCode;
        this.appType = builder.appType;
        this.apkUrl = builder.apkUrl;
        this.verName = builder.verName;
        this.iconUrl = builder.iconUrl;
        this.size = builder.size;
        this.sha1 = builder.sha1;
    }

    /**
     * Fluent builder whose setters return this; build may be called any number of times, each call
     * making a new object from the current values.
     */
    public static class Builder {
        private String backgroundImage;
        private String prospectImage;
        private int rankType;
        private String appId;
        private String tag;
        private String downloadTimes;
        private float appScore;
        private String appIcon;
        private String appName;
        private String packageName;
        private int rank;
        private String action;
        private String sha1;
        private AppTypeEnum appType;
        private String apkUrl;
        private int verCode;
        private String verName;
        private String iconUrl;
        private String size;

        public Builder backgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
            return this;
        }

        public Builder prospectImage(String prospectImage) {
            this.prospectImage = prospectImage;
            return this;
        }

        /**
         * Parses the text with Integer.parseInt, so null or non-numeric input such as 1.0 throws
         * instead of leaving the default 0.
         */
        public Builder rankType(String rankType) {
            this.rankType = Integer.parseInt(rankType);
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder downloadTimes(String downloadTimes) {
            this.downloadTimes = downloadTimes;
            return this;
        }

        /**
         * Parses with Float.parseFloat, so 3.5 gives 3.5f; null or non-numeric text throws.
         */
        public Builder appScore(String appScore) {
            this.appScore = Float.parseFloat(appScore);
            return this;
        }

        public Builder appIcon(String appIcon) {
            this.appIcon = appIcon;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * Same parsing as rankType: 1 gives 1, while null or text such as 1st throws.
         */
        public Builder rank(String rank) {
            this.rank = Integer.parseInt(rank);
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder sha1(String sha1) {
            this.sha1 = sha1;
            return this;
        }

        public AppInfoWithStateDO build() {
            return new AppInfoWithStateDO(this);
        }

        /**
         * Overwrites the copied fields from appServerInfo and returns a built object instead of
         * the builder; iconUrl is filled from appIcon, and verName from appVersion. Fields it does
         * not touch, such as appId, appType, verCode, backgroundImage and the builder's own
         * appIcon, keep whatever earlier setter calls gave them, and otherwise stay null or 0.
         */
        public AppInfoWithStateDO fromAppServerInfo(AppServerInfo appServerInfo) {
            apkUrl = appServerInfo.apkUrl;
            iconUrl = appServerInfo.appIcon;
            rank = appServerInfo.rank;
            appName = appServerInfo.appName;
            size = appServerInfo.appSize;
            packageName = appServerInfo.packageName;
            tag = appServerInfo.appTag;
            downloadTimes = appServerInfo.downloadTimes;
            appScore = appServerInfo.appScore;
            sha1 = appServerInfo.sha1;
            action = appServerInfo.action;
            verName = appServerInfo.appVersion;
            return build();
        }

        public Builder appType(AppTypeEnum appType) {
            this.appType = appType;
            return this;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        /**
         * Takes verCode as an int, unlike rank and rankType, which are parsed from text.
         */
        public Builder verCode(int verCode) {
            this.verCode = verCode;
            return this;
        }

        public Builder verName(String verName) {
            this.verName = verName;
            return this;
        }

        public Builder iconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public Builder size(String size) {
            this.size = size;
            return this;
        }
    }

    public void setStatus(AppStatusEnum status) {
        this.status = status;
    }

    public AppStatusEnum getStatus() {
        return status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Builds one fixed sample app with every parsed field given valid text, so no parse error can
     * occur; backgroundImage, prospectImage, appIcon and sha1 stay null.
     */
    public static AppInfoWithStateDO getMockObject() {
        return new AppInfoWithStateDO.Builder()
                .rankType("1")
                .appId("219841")
                .appTag("标签")
                .downloadTimes("下载次数: 1888")
                .appScore("3.5")
                .appName("义方快乐学堂")
                .packageName("com.edufound.ott")
                .rank("1")
                .action("APP")
                .apkUrl("http://appdl.example/downloadnew.htm?resid=tvappstore_prod_d95e3b24bf6fcee2")
                .appType(AppTypeEnum.APP)
                .verName("4.1.1")
                .iconUrl("http://appdl.example/downloadnew.htm?resid=tvappstore_10000015397")
                .size("12.56M")
                .verCode(2)
                .build();

    }

    /**
     * Returns size separate but equal sample objects; 0 gives an empty list, and a negative size
     * makes the ArrayList constructor throw.
     */
    public static List<AppInfoWithStateDO> getMockObjects(int size) {
        List<AppInfoWithStateDO> l = new ArrayList<AppInfoWithStateDO>(size);
        for (int i = 0; i < size; i++) {
            l.add(getMockObject());
        }
        return l;
    }
}
