/*
 * Lists the result codes used across the appstore client, each pairing a numeric code with either
 * a string resource id or a fixed message. The first seven constants take the resource form and
 * are resolved through ResUtil whenever getMessage or toString runs; the rest hold literal text.
 * getByCode turns a numeric code from a server response back into a constant, which AbsDataTask
 * wraps in an AppstoreException.
 */
package com.yunos.tv.appstore.exception;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.res.ResUtil;

/**
 * 公共接口错误码
 */
public enum AppstoreResultCode {

    SUCCESS(0, R.string.success),

    /**
     * 未知错误
     */
    UNKNOWN_ERROR(1, R.string.unknown_error),

    /**
     * 网络错误
     */
    NETWORK_ERROR(2, R.string.error_msg_network),

    /**
     * 数据编码失败
     */
    BUILD_PARAM_ERROR(11, R.string.error_msg_build_param_error),

    /**
     * 网络连接错误
     */
    CONNECTION_ERROR(12, R.string.error_msg_connection_error),

    /**
     * 数据错误
     */
    DATA_ERROR(13, R.string.error_msg_data),

    /**
     * 数据解析错误
     */
    DATA_PARSE_ERROR(14, R.string.error_msg_data_parse),

    /**
     * 系统错误
     */
    SYSTEM_ERROR(500, "系统错误"),

    /**
     * callBackData不能为空
     */
    CALLBACKDATA_IS_EMPTY(100001, "callBackData不能为空"),

    /**
     * system参数不能为空
     */
    SYSTEM_IS_EMPTY(100002, "system参数不能为空"),

    /**
     * 设备类型不能为空
     */
    MODELTYPE_IS_EMPTY(100003, "设备类型不能为空"),

    /**
     * 客户端版本号不能为空
     */
    CLIENTVERSION_IS_EMPTY(100004, "客户端版本号不能为空"),

    /**
     * 客户端类型不能为空
     */
    CLIENTTYPE_IS_EMPTY(100005, "客户端类型不能为空"),

    /**
     * 渠道不能为空
     */
    CHANNELID_IS_EMPTY(100006, "渠道不能为空"),

    /**
     * params不能为空
     */
    PARAMS_IS_EMPTY(100007, "params不能为空"),


    /**
     * 有最新版本
     */
    PUBAPPSTORE_HAS_NEW_VERSION(200001, "有最新版本"),

    /**
     * 已是最新版本
     */
    PUBAPPSTORE_ALREADY_NEW_VERSION(200002, "已是最新版本"),

    /**
     * 客户端版本号大于服务器最新版本号
     */
    PUBAPPSTORE_VERSION_LESS_THAN_CLIENT_VERSION(200003, "客户端版本大于最新版本"),

    /**
     * 版本不存在
     */
    PUBAPPSTORE_VERSION_NOT_EXIST(200004, "版本不存在"),

    /**
     * 专题不存在
     */
    SUBJECT_NOT_EXIST(300001, "专题不存在"),

    /**
     * 分类不存在
     */
    CLASS_NOT_EXIST(300002, "分类不存在"),

    /**
     * 排行榜不存在
     */
    RANK_NOT_XIST(400001, "排行榜不存在"),

    /**
     * 应用不存在
     */
    APP_NOT_EXIST(500001, "应用不存在"),

    /**
     * 搜索结果为空
     */
    SEARCH_RESULT_IS_NULL(600001, "搜索结果为空");

    private int code;
    /**
     * Zero means the constant was built with literal text; getMessage and toString test this zero
     * to choose between message and a resource lookup.
     */
    private int messageId;
    private String message;


    /**
     * Resource form: message stays null, so messageId must be non-zero for getMessage to return
     * any text.
     */
    AppstoreResultCode(int code, int message) {
        this.code = code;
        this.messageId = message;
    }

    AppstoreResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }


    /**
     * Linear scan over values(). Negative codes and codes with no matching constant both fall back
     * to UNKNOWN_ERROR, e.g. getByCode(14) gives DATA_PARSE_ERROR while getByCode(-1) or
     * getByCode(999) gives UNKNOWN_ERROR.
     */
    public static AppstoreResultCode getByCode(int code) {
        if (code >= 0) {
            AppstoreResultCode[] resultCodes = AppstoreResultCode.values();
            for (AppstoreResultCode resultCode : resultCodes) {
                if (resultCode.getCode() == code) {
                    return resultCode;
                }
            }
            return UNKNOWN_ERROR;
        }

        return UNKNOWN_ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // Resource text is looked up on each call rather than stored, so ResUtil must be usable
        // whenever this or toString runs.
        return messageId == 0 ? message : ResUtil.getString(messageId);
    }

    @Override
    public String toString() {
        if (messageId == 0) {
            return "AppstoreResultCode:[" + code + "," + message + "]";
        } else {
            return "AppstoreResultCode:[" + code + "," + ResUtil.getString(messageId) + "]";
        }
    }
}
