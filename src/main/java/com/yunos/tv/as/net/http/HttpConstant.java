package com.yunos.tv.as.net.http;

/**
 * HTTP 请求常量
 */
public class HttpConstant {

    /**
     * 默认带上的 cookie 名
     */
    public static final String[] DEFAULT_COOKIES = {};

    /**
     * 连接、读取超时（毫秒）
     */
    public static final int TIMEOUT = 15000;

    public static final String CHARSET = "UTF-8";

    public enum METHOD {
        GET
    }
}
