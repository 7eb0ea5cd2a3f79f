/*
 * Resolves the two APK download folders, creating them on demand, and reports storage state:
 * whether external storage is mounted and how many bytes the data partition has free. digest
 * streams a file through a MessageDigest and hex-encodes the result with StringUtil.encode2Hex.
 */
package com.yunos.tv.as.lib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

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
        // The mkdirs result is ignored, so the path is returned even when the folder could not be
        // created.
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

    /**
     * @return the lowercase hex digest ("SHA-1", "MD5") of the file, null when it cannot be read
     */
    public static String digest(File file, String algorithm) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buf)) > 0;) {
                md.update(buf, 0, n);
            }
            // Lowercase hex: 40 characters for SHA-1, 32 for MD5.
            return new String(StringUtil.encode2Hex(md.digest()));
        } catch (Exception e) {
            // An unknown algorithm name and a read failure both end here.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // closing only
                }
            }
        }
    }
}
