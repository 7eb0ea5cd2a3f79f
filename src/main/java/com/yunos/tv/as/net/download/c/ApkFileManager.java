/*
 * Scans the download folders for finished APK files and turns each into an ApkFileProperty by
 * parsing the archive with PackageManager. listFiles walks the external folder first when storage
 * is mounted, then the internal one, and calls getFileInfo on every regular file ending in ".apk";
 * files that do not parse are left out.
 */
package com.yunos.tv.as.net.download.c;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yunos.tv.as.lib.FileUtil;
import com.yunos.tv.as.lib.ValueUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载目录中的 APK 文件: lists the complete "*.apk" files and reads their package info.
 */
public class ApkFileManager {

    private final Context context;

    /**
     * @param dirs unused: the download folders are listed (SD card when mounted, then internal)
     */
    public ApkFileManager(Context ctx, String[] dirs) {
        this.context = ctx;
    }

    public List<ApkFileProperty> listFiles() {
        List<ApkFileProperty> result = new ArrayList<ApkFileProperty>();
        String internal = FileUtil.getInternalApkPath(context);
        // Both path getters create their folders, so listing also makes them exist.
        String[] folders = FileUtil.hasSdcard() ? new String[] { FileUtil.getSDCardApkPath(), internal } : new String[] { internal };
        for (String folder : folders) {
            // listFiles returns null when the path is not a readable folder, and that folder is
            // skipped.
            File[] files = new File(folder).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                // DownloadManager writes partial downloads as ".apk.tmp", which this suffix test
                // excludes.
                if (f.isFile() && f.getName().endsWith(".apk")) {
                    ApkFileProperty p = getFileInfo(f);
                    if (p != null) {
                        result.add(p);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the package info of the file, null if it is no readable APK
     */
    public ApkFileProperty getFileInfo(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String path = file.getAbsolutePath();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        String label = info.packageName;
        ApplicationInfo ai = info.applicationInfo;
        if (ai != null) {
            // Pointing the application info at the archive lets getApplicationLabel load the label
            // from it; when no label comes back, the package name is kept.
            ai.sourceDir = path;
            ai.publicSourceDir = path;
            CharSequence l = pm.getApplicationLabel(ai);
            if (l != null) {
                label = l.toString();
            }
        }
        return new ApkFileProperty(info.packageName, label, ValueUtil.parseK2M(file.length()), info.versionName,
                info.versionCode, path);
    }
}
