/*
 * Static wrappers over android.util.Log: each passes the message through String.valueOf, so a null
 * message is logged as the text "null", and the one-argument e and y log under DEFAULT_TAG.
 */
package com.yunos.tv.as.lib;

import android.util.Log;

/**
 * 日志工具: android.util.Log with the app's tags; e(msg)/y(msg) use the default tag.
 */
public class ALog {

    private static final String DEFAULT_TAG = "alimarket";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Logs at debug level, not error, under the default tag.
     */
    public static void y(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }
}
