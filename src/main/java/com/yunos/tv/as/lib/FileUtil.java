package com.yunos.tv.as.lib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 文件工具: the download folders of APK files and free space.
 */
public class FileUtil {

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "<external>/alimarket/"
     */
    public static String getSDCardApkPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "alimarket");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * "<files>/apk/"
     */
    public static String getInternalApkPath(Context context) {
        File dir = new File(context.getFilesDir(), "apk");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * free bytes of the data partition
     */
    public static long getDataIdleSapce() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }
}
