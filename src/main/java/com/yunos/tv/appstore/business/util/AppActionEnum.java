/*
 * Enumerates user actions on an app's download and install lifecycle, each holding a Chinese
 * display label that getStateChinesename returns.
 */
package com.yunos.tv.appstore.business.util;

/**
 * 应用操作包装器
 */
public enum AppActionEnum {

    START_DOWNLOAD("开始下载"),
    PAUSE_DOWNLOAD("暂停下载"),
    CANCEL_DOWNLOAD("取消下载"),
    CONTINUE_DOWNLOAD("继续下载"),
    DO_INSTALL("安装"),
    DO_UPGRADE("升级"),
    DO_OPEN("打开");

    private String chnString;

    private AppActionEnum(String name) {
        this.chnString = name;
    }

    /**
     * 获得中文名称
     */
    public String getStateChinesename() {
        return chnString;
    }

}
