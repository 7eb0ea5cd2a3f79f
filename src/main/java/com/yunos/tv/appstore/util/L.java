/*
 * Logging entry points with a default tag. print has an empty body and WRITE_DEBUG_LOG is never
 * read, so no d call produces output.
 */
package com.yunos.tv.appstore.util;

import android.util.Log;

/**
 * @description 日志处理
 */
public final class L {

	/** 默认的TAG */
	private static final String TAG = "alimarket";

	private static final boolean WRITE_DEBUG_LOG = false;

	public static void d(String msg, Object... args) {
		print(Log.DEBUG, TAG, msg, args);
	}

	public static void d(String tag, String msg, Object... args) {
		print(Log.DEBUG, tag, msg, args);
	}

	public static void print(int level, String tag, String msg, Object... args) {
	}
}
