/*
 * Holds the log tag for database messages, apart from the default tag.
 */
package com.yunos.tv.as.lib;

/**
 * 日志标签
 */
public class LogConst {

    public static final String TAG_DATABASE = "alimarket-database";
}
