/*
 * Stand-in for the analytics SDK (outside code that no registry serves): keeps its settings and logs
 * each page and event it is given, tagged "TBS"; it uploads nothing.
 */
package com.taobao.statistic;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Properties;

public class TBS {

    private static final String TAG = "TBS";

    private static String sChannel;

    public static void setEnvironment(Context context) {
    }

    public static void setKey(String appKey, String appSecret) {
        Log.d(TAG, "key " + appKey);
    }

    public static void turnOnSecuritySDKSupport() {
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static void init() {
        Log.d(TAG, "init, channel " + sChannel);
    }

    public static void uninit() {
        Log.d(TAG, "uninit");
    }

    public static void turnDebug() {
    }

    public static class CrashHandler {

        public interface OnCrashCaughtListener {
            Arg OnCrashCaught(Thread thread, Throwable ex, Arg arg);
        }

        public static void setOnCrashCaughtListener(OnCrashCaughtListener listener) {
        }

        public static void setSubmitToSystemFlag() {
        }

        public static void turnOff() {
        }
    }

    public static class Page {

        public static void enterWithPageName(String pageName, String secondName) {
            Log.d(TAG, "page enter " + pageName);
        }

        public static void leave(String pageName) {
            Log.d(TAG, "page leave " + pageName);
        }

        public static void updatePageProperties(String pageName, Properties properties) {
            Log.d(TAG, "page " + pageName + " " + properties);
        }
    }

    public static class Adv {

        public static void forceUpload() {
        }

        public static void ctrlClicked(CT type, String controlName, String... args) {
            Log.d(TAG, "click " + type + " " + controlName + " " + Arrays.toString(args));
        }
    }

    public static class Ext {

        public static void commitEvent(String eventId, Properties properties) {
            Log.d(TAG, "event " + eventId + " " + properties);
        }
    }

    public static class Network {

        public static void searchKeyword(String category, String keyword) {
            Log.d(TAG, "search " + category + " " + keyword);
        }
    }
}
