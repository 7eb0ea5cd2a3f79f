/*
 * Wraps Android system calls for the app lifecycle: installing through the system package
 * installer, silently installing by running the pm command, uninstalling, launching by package
 * name, and checking storage on the data partition. Every method is static and reaches system
 * services through the ASApplication singleton. install reports the action to UserTrackHelper
 * first, then opens the installer only when this app or the package installer is the top task.
 * hasSpace compares getFileLen plus the reserve from getBaseCapacity against free space on the
 * data partition.
 */
package com.yunos.tv.appstore.business.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StatFs;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.as.lib.ALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * app操作, 主要包括安装，卸载，打开
 */
public final class AppOperator {
    private static final String TAG = "AppOperator";

    /**
     * Fixed headroom of 30 MiB (31,457,280 bytes) that getBaseCapacity adds to its
     * percentage-based reserve.
     */
    private static final long INSTALL_IDELSIZE = 30 * 1024 * 1024;

    /**
     * install the apk, 将要安装的apk上报
     *
     * @param apkPath
     * @param from
     * @param way
     */
    public static void install(String apkPath, String packageName, String appName, String from, String way) {
        File targetFile = new File(apkPath);

        String tag = "install";
        if (targetFile.exists() && targetFile.length() != 0) {
            // A non-null way is reported as a fresh install and a null way as an update; the
            // report is sent before the foreground check, so it is recorded even when no installer
            // is opened.
            if (way != null) {
                UserTrackHelper.install(packageName, appName, from, way);
            } else {
                UserTrackHelper.update(packageName, appName, from);
            }

            // Files under /data/data are private to this app, so the apk is made readable by all
            // users, letting the installer process read it.
            if (apkPath.startsWith("/data/data")) {
                targetFile.setReadable(true, false);
            }
            String myPackageName = ASApplication.getInstance().getPackageName();
            String curPackageName = getTopPackageName();
            // 只有在前台或者pms在前台的时候才能安装，其余情况不安装
            if (myPackageName.equalsIgnoreCase(curPackageName) || "com.android.packageinstaller".equalsIgnoreCase(curPackageName)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ASApplication.getInstance().startActivity(intent);
            } else {
                ALog.d(TAG, "current task is not appmarket or packageinstaller, curPackage: " + curPackageName);
            }
        } else {
            // Reached both when the file is missing and when it exists with zero length.
            ALog.w(tag, "installSilence :" + apkPath + " , but file not exist");
        }
    }

    /**
     * 用于获取当前显示在最前面的应用程序包名,这里只是为了检测这个程序是否显示在最前面
     *
     * @return
     */
    public static String getTopPackageName() {
        ActivityManager am = (ActivityManager) ASApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most two running tasks but only the first, the most recent, is read; an
        // empty list would make get(0) throw.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(2);

        ComponentName cn = taskInfo.get(0).topActivity;
        return cn.getPackageName();
    }

    public static void uninstall(String packageName, String appName) {
        UserTrackHelper.uninstall(packageName, appName);
        // ACTION_DELETE identifies its target through a URI of the form package:<name>.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ASApplication.getInstance().startActivity(uninstallIntent);
    }

    /**
     * Example: an 8 GiB data partition gives a reserve of 819.2 + 30 = 849.2 MiB; a 50 MiB apk
     * then needs 50 + 849.2 - 2 = 897.2 MiB free. A missing apk counts as length 0.
     */
    public static boolean hasSpace(String apkPath) {
        long fileLen = getFileLen(apkPath);
        // Same path that getBaseCapacity queries, so free space and total size describe one
        // filesystem.
        String installDir = "data/";
        StatFs sFs = new StatFs(installDir);
        long avaS = sFs.getAvailableBlocks();
        long blockS = sFs.getBlockSize();
        long idleSize = avaS * blockS;

        // The 2 MiB subtracted loosens the requirement slightly below file length plus reserve.
        final boolean result = (((fileLen + getBaseCapacity()) - 2 * 1024 * 1024) <= idleSize);
        ALog.i("install", "check spasce apkPath=" + apkPath + ",fileLen=" + fileLen + " ,idleSize=" + idleSize + ",result=" + result);
        return result;
    }

    /**
     * 获取文件长度
     *
     * @param apkPath
     * @return
     */
    public static long getFileLen(String apkPath) {
        File apkFile = new File(apkPath);
        if (apkFile.exists() && apkFile.isFile()) {
            return apkFile.length();
        }
        return 0;
    }

    public static long getBaseCapacity() {
        StatFs sFs = new StatFs("data/");
        long blockCount = sFs.getBlockCount();
        long blockSize = sFs.getBlockSize();
        // Reserve is one tenth of the partition's total size; multiplying before dividing keeps
        // the full long precision.
        long len = blockCount * blockSize / 10;
        len += INSTALL_IDELSIZE;
        return len;
    }

    /**
     * 静默安装
     *
     * @return 安装成功或失败的输出
     */
    public static synchronized String installS1(String path) {
        // The -r flag makes pm replace an already installed package; synchronized lets only one pm
        // process run at a time through this method.
        String[] args = {"pm", "install", "-r", path};
        String result = "";
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            process = processBuilder.start();
            errIs = process.getErrorStream();
            // Error output is read to its end first, then standard output, so the result holds
            // stderr, a newline, then stdout.
            while ((read = errIs.read()) != -1) {
                baos.write(read);
            }
            baos.write("\n".getBytes());
            inIs = process.getInputStream();
            while ((read = inIs.read()) != -1) {
                baos.write(read);
            }
            byte[] data = baos.toByteArray();
            // Bytes are decoded with the platform default charset; if any exception occurs, result
            // stays the empty string.
            result = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errIs != null) {
                    errIs.close();
                }
                if (inIs != null) {
                    inIs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Destroyed in finally so the pm process is released whether reading succeeded or
            // failed.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    public static boolean isActionAvailable(String action) {
        PackageManager packageManager = ASApplication.getInstance().getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        // True when at least one activity resolves a bare intent carrying only this action.
        return resolveInfo.size() != 0;
    }

    /**
     * @param packageName
     * @throws ActivityNotFoundException
     */
    public static void openIfExist(String packageName) throws ActivityNotFoundException {
        Context context = ASApplication.getInstance().getApplicationContext();
        openByPackageName(context, packageName);
    }

    public static void openByPackageName(Context context, String packageName) throws ActivityNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // A null launch intent means the package is not installed or has no launchable activity;
        // it is turned into ActivityNotFoundException so callers handle one exception type.
        if (launchIntent == null) {
            throw new ActivityNotFoundException(packageName + " is not exist");
        }
        try {
            context.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            throw e;
        }
    }

    /**
     * Same lookup as openByPackageName, but only reports whether a launch would be possible,
     * without starting anything.
     */
    public static boolean canOpen(String packageName) {
        Context context = ASApplication.getInstance().getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        return (launchIntent != null);
    }


}
