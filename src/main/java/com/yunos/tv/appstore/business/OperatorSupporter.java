/*
 * Provides static entry points for app operations. downloadAndInstall, install, uninstall, remove
 * and updateAll post their work to MessageHandler and return at once. update, cancelDownload,
 * continueDownload and open run on the caller's thread. remove deletes the APK file and then
 * reports the package as UNKNOWN through AppStatusManager, which notifies listeners.
 */
package com.yunos.tv.appstore.business;

import android.content.ActivityNotFoundException;
import android.widget.Toast;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.AppOperator;
import com.yunos.tv.appstore.business.util.AppOperatorHelper;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.msg.MessageHandler;

import java.io.File;

public class OperatorSupporter {

    public static void downloadAndInstall(final String packageName, final String apkUrl, final int verCode,
            final String verName, final String appName, final String iconUrl, final String size, final String md5,
            final String catCode, final String from, final String way) {
        // Each posted Runnable renames the thread that MessageHandler runs it on.
        MessageHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("com.yunos.tv.appstore-operator");
                ALog.y("OperatorSupporter.install  " + ", packageName:" + packageName + " ,apkUrl:" + apkUrl + " ,md5:"
                        + md5 + "," + "size:" + size + " , iconUrl:" + iconUrl + "," + "appName:" + appName + ","
                        + "verName:" + verName);
                DownloadHelper.downloadApk(packageName, apkUrl, verCode, verName, appName, iconUrl, size, md5, catCode,
                        from, way);
            }
        });
    }

    public static void install(final String apkPath, final String packageName, final String appName, final String from, final String way) {
        // A null path posts nothing, and the call is silently ignored.
        if (apkPath != null) {
            MessageHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("com.yunos.tv.appstore-operator");
                    ALog.y("OperatorSupporter.install ");
                    AppOperatorHelper.installApp(apkPath, packageName, appName, from, way);
                }
            });
        }

    }

    public static void uninstall(final String packageName, final String appName) {
        MessageHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("com.yunos.tv.appstore-operator");
                ALog.y("OperatorSupporter.uninstall ");
                AppOperatorHelper.uninstallApp(packageName, appName);
            }
        });
    }

    public static void remove(final String packageName, final String absolutePath) {
        // A null path posts nothing, so the status is not changed either.
        if (absolutePath != null) {
            MessageHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("com.yunos.tv.appstore-operator");
                    ALog.y("OperatorSupporter.remove ");
                    File file = new File(absolutePath);
                    // Only a regular file is deleted, and a failed delete is ignored. The UNKNOWN
                    // status is sent whether or not a file existed.
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }

                    AppStatusManager.getInstance().changeAppStatus(
                            new AppStatus(packageName, AppStatusEnum.UNKNOWN));
                }
            });
        }
    }

    public static boolean update(final String packageName, String from) {
        boolean retVal = false;

        // If the package is not updatable, this returns false and starts nothing. Otherwise
        // UpdateMgr.update runs on the caller's thread and true is returned.
        if (UpdateMgr.getInstance().isUpdateable(packageName)) {
            UpdateMgr.getInstance().update(packageName, from);
            retVal = true;
            ALog.y("OperatorSupporter.update " + Thread.currentThread().getName());
        }

        return retVal;
    }

    public static void updateAll(final UpdateMgr.UpdateFilter filter, final String from) {
        MessageHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("com.yunos.tv.appstore-operator");
                UpdateMgr.getInstance().updateAll(filter, from);
                ALog.y("OperatorSupporter.updateAll " + Thread.currentThread().getName());
            }
        });
    }

    public static void cancelDownload(String packageName) {
        ALog.y("OperatorSupporter.cancelDownload " + packageName);
        DownloadHelper.cancelDownload(packageName);
    }

    public static void continueDownload() {
        ALog.y("OperatorSupporter.continueDownload ");
        DownloadHelper.continueDownload();
    }

    public static void open(final String packageName) {
        try {
            // Both catch branches show the same toast, so any Exception while opening counts as a
            // launch failure.
            AppOperator.openIfExist(packageName);
        } catch (ActivityNotFoundException e) {
            ASApplication.showToast("启动应用失败", Toast.LENGTH_LONG);
        } catch (Exception e) {
        	ASApplication.showToast("启动应用失败", Toast.LENGTH_LONG);
        }
    }

}
