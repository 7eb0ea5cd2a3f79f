/*
 * Runs the store's self-update as a singleton: selfUpdateStart asks DataMgr for the update record,
 * the callback starts a download only when the server's version number beats the installed one,
 * and the download listener posts showUpdate to the main thread once the file is complete.
 * mStopped, set by selfUpdateStop, suppresses both the download start and the activity launch,
 * while a non-null mDownloadMgr marks an update as under way so a further start does nothing.
 * mData keeps the record from the check for use when the download ends.
 */
package com.yunos.tv.appstore.selfupdate;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.activity.SelfUpdateActivity;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj._SelfUpdateData;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.lib.ValueUtil;
import com.yunos.tv.as.net.download.c.DownloadManager;
import com.yunos.tv.as.net.download.c.DownloadRequest;
import com.yunos.tv.as.net.download.c.IDownloadListener;
import com.yunos.tv.as.net.exception.DataErrorEnum;

import java.io.File;

/**
 * Self-update of the store: asks the server for the store's own package; when its version number
 * is above ours, downloads the APK into the download folder (its own DownloadManager, so that the
 * file is not handled as an app install) and opens SelfUpdateActivity, which checks size and SHA-1
 * and hands the file to the installer.
 */
public class SelfUpdate {
    private static final String TAG = "SelfUpdate";

    /**
     * Created lazily under the class lock; destroyInstance only drops the reference and does not
     * stop a running download.
     */
    private static SelfUpdate sInstance;

    /**
     * volatile so that a stop written on one thread is seen by the callbacks that check it.
     */
    private volatile boolean mStopped;
    private DownloadManager mDownloadMgr;
    private _SelfUpdateData mData;

    public static synchronized SelfUpdate getInstance() {
        if (sInstance == null) {
            sInstance = new SelfUpdate();
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        sInstance = null;
    }

    public void selfUpdateStart() {
        // Nothing happens when self-update is switched off in Config or a download manager already
        // exists; mDownloadMgr is never set back to null, so once a download has started, later
        // calls on this instance return at once.
        if (!Config.isEnableSelfUpdate() || mDownloadMgr != null) {
            return;
        }
        // Clears an earlier stop so a new check can proceed.
        mStopped = false;
        DataMgr.getInstance().checkSelfUpdate(new DataMgr.IDataRequestListener<_SelfUpdateData>() {
            @Override
            public boolean onRequestDone(boolean success, _SelfUpdateData result, AppstoreException e) {
                ALog.d(TAG, "check done, success: " + success + " result: " + result);
                // appVersionNumber is parsed with 0 as fallback: a server value "105" against an
                // installed 104 downloads, while a missing or non-numeric value gives 0 and never
                // does. mDownloadMgr is checked again because two checks may have been started
                // before either answered.
                if (success && result != null && !mStopped && mDownloadMgr == null
                        && ValueUtil.convertToInt(result.appVersionNumber, 0) > SystemUtil.getVersionCode()) {
                    download(result);
                }
                return true;
            }
        });
    }

    public void selfUpdateStop() {
        mStopped = true;
        if (mDownloadMgr != null) {
            // Downloads are keyed by the app's own package name, the same key download() starts
            // with.
            mDownloadMgr.cancel(ownPackage());
        }
    }

    private static String ownPackage() {
        return ASApplication.getInstance().getPackageName();
    }

    private void download(_SelfUpdateData data) {
        String pkg = ownPackage();
        mData = data;
        // Created on the first download and kept, which is what makes later selfUpdateStart calls
        // return early.
        mDownloadMgr = new DownloadManager(1, mListener, 0.25f);
        // no checksum here: SelfUpdateActivity verifies size and SHA-1 before the install
        DownloadRequest r = new DownloadRequest(pkg, StringUtil.getUrl(data.apkUrl),
                DownloadHelper.getApkUrlCandidates(pkg), pkg, null);
        // Started under the package-name key that selfUpdateStop cancels and downloadCancel uses
        // to find the files.
        mDownloadMgr.start(pkg, r);
    }

    private void showUpdate(DownloadRequest r) {
        // A stop during the download keeps the activity from opening even though the file is
        // complete.
        if (mStopped) {
            return;
        }
        Context ctx = ASApplication.getInstance();
        Intent intent = new Intent(ctx, SelfUpdateActivity.class);
        // Needed because the context is the application, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("targetFile", r.getLocalUri());
        intent.putExtra("targetSHA1", mData.sha1);
        // appSize is the byte count of the APK
        long size;
        try {
            // A null or non-numeric appSize throws, and the size the download request recorded is
            // used instead; " 5242880 " trims and parses to 5242880.
            size = Long.parseLong(mData.appSize.trim());
        } catch (RuntimeException e) {
            size = r.getTotalSize();
        }
        intent.putExtra("targetSize", size);
        intent.putExtra("updateInfo", mData.desc);
        ctx.startActivity(intent);
    }

    private final IDownloadListener mListener = new IDownloadListener() {
        @Override
        public void downloadWait(Object key, DownloadRequest r) {
        }

        @Override
        public void downloadStart(Object key, DownloadRequest r) {
            ALog.d(TAG, "download start: " + r.getRemoteUri());
        }

        @Override
        public void downloadProgress(Object key, DownloadRequest r, int progress) {
        }

        @Override
        public void downloadPause(Object key, DownloadRequest r) {
        }

        @Override
        public void downloadFinish(Object key, final DownloadRequest r) {
            ALog.d(TAG, "download finish: " + r.getLocalUri());
            // The finish callback is handed to the main looper, so showUpdate reads mData and
            // starts the activity on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showUpdate(r);
                }
            });
        }

        @Override
        public void downloadCancel(Object key, DownloadRequest r) {
            // Deletes the partial ".tmp" file for each candidate path of the cancelled package, so
            // no partial file stays behind.
            for (String path : DownloadHelper.getApkUrlCandidates((String) key)) {
                new File(path + ".tmp").delete();
            }
        }

        @Override
        public void downloadError(Object key, DownloadRequest r, DataErrorEnum error) {
            ALog.e(TAG, "download error: " + error);
            // An error is turned into a cancel of the same key.
            mDownloadMgr.cancel(key);
        }
    };
}
