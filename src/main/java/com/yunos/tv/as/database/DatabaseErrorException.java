/*
 * Checked exception for the database layer that logs itself: every constructor passes through
 * printException, so creating one writes a warning even if it is never thrown.
 */
package com.yunos.tv.as.database;

import android.util.Log;

import com.yunos.tv.as.lib.LogConst;
import com.yunos.tv.as.lib.StringUtil;

public final class DatabaseErrorException extends Exception {

    private static final long serialVersionUID = 4918321648798599467L;

    public DatabaseErrorException(Class<?> throwClass) {
        this(throwClass, null, null);
    }

    public DatabaseErrorException(Class<?> throwClass, String detailMessage) {
        this(throwClass, detailMessage, null);
    }

    public DatabaseErrorException(Class<?> throwClass, Throwable throwable) {
        this(throwClass, null, throwable);
    }

    public DatabaseErrorException(Class<?> throwClass, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        printException(throwClass, detailMessage, throwable);
    }

    /**
     * Also called directly to log without creating an exception. An empty message is skipped, and
     * a throwable adds its message as a warning plus its stack trace.
     */
    public static void printException(Class<?> throwClass, String detailMessage,
            Throwable throwable) {
        if (!StringUtil.isEmpty(detailMessage)) {
            Log.w(LogConst.TAG_DATABASE, "DatabaseErrorException: " + detailMessage);
        }
        if (throwable != null) {
            Log.w(LogConst.TAG_DATABASE, "DatabaseErrorException: " + throwable.getMessage());
            throwable.printStackTrace();
        }
    }
}
