package com.yunos.tv.as.net.exception;

/**
 * 网络请求与下载的错误类型
 */
public enum DataErrorEnum {

    /**
     * 网络连接失败
     */
    NET_ERROR("网络连接失败"),

    /**
     * 服务器返回错误状态
     */
    HTTP_ERROR("服务器返回错误"),

    /**
     * 下载文件不存在
     */
    DOWNLOAD_FILE_NOT_EXISTS("下载文件不存在"),

    /**
     * 存储空间不足
     */
    DOWNLOAD_LACK_OF_SPACE("存储空间不足"),

    /**
     * 文件保存失败
     */
    DOWNLOAD_STORAGE_FAILED("文件保存失败"),

    /**
     * 下载文件已损坏
     */
    DOWNLOAD_FILE_BROKEN("下载文件已损坏"),

    /**
     * 下载网络异常
     */
    DOWNLOAD_NET_FAILED("网络异常，下载已暂停");

    private final String message;

    private DataErrorEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
