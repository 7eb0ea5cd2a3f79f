/*
 * Defines the app states used in status messages, each with a sort coefficient. The waiting,
 * updatable and in-progress download states share 0, and the later states rise from 6 to 14.
 */
package com.yunos.tv.appstore.business;

/**
 * 应用状态
 * 
 */
public enum AppStatusEnum {

    /**
     * 等待更新的app
     */
    WAIT_UPDATE(0),
    /**
     * 完成下载，可升级
     */
    DOWNLOAD_COMPLETED_UPDATEABLE(0),
    DOWNLOAD_START(0),
    DOWNLOAD_PROGRESS(0),
    DOWNLOAD_PAUSED(0),
    DOWNLOAD_WAIT(0),
    DOWNLOAD_COMPLETED(6),
    INSTALLED(7),
    UPDATE_CANCEL(8),
    DOWNLOAD_ERROR(9),
    UNINSTALL_SUCCEED(10),
    DOWNLOAD_CANCEL(12),
    UNKNOWN(13), DOWNLOAD_COMPLETED_TMP(14),; // 临时状态

    private int sortCoef;

    private AppStatusEnum(int sort) {
        this.sortCoef = sort;
    }

    /**
     * Several constants return 0, so this value orders states but does not identify one.
     */
    public int getSortCoef() {
        return sortCoef;
    }
};
