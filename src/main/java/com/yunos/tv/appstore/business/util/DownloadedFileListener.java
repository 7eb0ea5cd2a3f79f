/*
 * Watches the alimarket folder on external storage through one instance created on first use. A
 * DELETE event is only logged, and every other event is ignored.
 */
package com.yunos.tv.appstore.business.util;

import android.os.Environment;
import android.os.FileObserver;

import com.yunos.tv.as.lib.ALog;

public class DownloadedFileListener extends FileObserver {
    private static final String TAG = "DownloadedFileListener";

    /**
     * The path is computed once, when the class loads.
     */
    private static String downloadFloder = Environment.getExternalStorageDirectory().getPath() + "/alimarket";

    private DownloadedFileListener(String path) {
        super(path);
    }

    private static class DFLSingleton {
        /**
         * The holder class defers creating the observer until getInstance is first called.
         */
        private static DownloadedFileListener instance = new DownloadedFileListener(downloadFloder);
    }

    public static DownloadedFileListener getInstance() {
        return DFLSingleton.instance;
    }

    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            case FileObserver.DELETE:
                ALog.d(TAG, "delete happen in path: " + path + " refresh app status");
                break;
            default:
                break;
        }
    }
}
