/*
 * Reads installed packages from the Android PackageManager and turns them into NativeAppInfo
 * records or sets of package names. Every method uses one PackageManager, taken from the
 * application context when the class loads. getInstalledAppList and getInstalledAppInfo pass each
 * PackageInfo through parsePackageInfo, which fills in the label, install time, version, APK size
 * and system flag and marks the record INSTALLED. Failed lookups are logged and become an empty
 * list or set, false or null, except in getInstalledAppSet, which calls the manager without a
 * catch.
 */
package com.yunos.tv.appstore.business.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.database.AppInfoHolderTable;
import com.yunos.tv.appstore.vo.NativeAppInfo;
import com.yunos.tv.as.database.DataRow;
import com.yunos.tv.as.lib.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeAppInfoUtil {
    /**
     * Set when the class is initialized, so ASApplication.getInstance() must already return an
     * instance the first time any method here is called.
     */
    static PackageManager pm = ASApplication.getInstance().getApplicationContext().getPackageManager();

    public static List<NativeAppInfo> getInstalledAppList() {
        long begin = System.currentTimeMillis();
        List<NativeAppInfo> resultList = new ArrayList<NativeAppInfo>();
        List<PackageInfo> packages = getInstalledList();
        // The query and the parsing loop are timed separately under the "speed" tag, which is why
        // begin is reset below.
        ALog.d("speed", " ---  getInstalledAppList.getInstalledPackages , spend = "
                + (System.currentTimeMillis() - begin));

        begin = System.currentTimeMillis();
        for (PackageInfo packageInfo : packages) {
            NativeAppInfo info = parsePackageInfo(packageInfo);
            resultList.add(info);
        }
        ALog.d("speed", " ---  getInstalledAppList.parsePackageInfo , spend = "
                + (System.currentTimeMillis() - begin));
        return resultList;
    }

    /**
     * GET_ACTIVITIES asks for each package's activity list as well. On any exception the empty
     * list created first is returned, so callers get an empty list rather than null.
     */
    public static List<PackageInfo> getInstalledList() {
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        try {
            packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            ALog.e("alimarket", " getInstalledAppList error ", e);
        }
        return packages;
    }

    /**
     * An unknown package makes getPackageInfo return null, which gives false here. True needs both
     * a found package and the FLAG_SYSTEM bit.
     */
    public static boolean isSystem(String packageName) {
        PackageInfo pkInfo = getPackageInfo(packageName);
        return (pkInfo != null && (pkInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Same pattern as getInstalledList but with flags 0, keeping only names whose FLAG_SYSTEM bit
     * is set. A failed query yields an empty set.
     */
    public static Set<String> getSystemAppSet() {
        Set<String> resultList = new HashSet<String>();
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        try {
            packages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            ALog.e("alimarket", " getInstalledAppList error ", e);
        }
        for (PackageInfo packageInfo : packages) {
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                resultList.add(packageInfo.packageName);
            }
        }
        return resultList;
    }

    public static Set<String> getInstalledAppSet() {
        Set<String> result = new HashSet<String>();
        // Unlike the methods above, this call has no try, so an exception from the manager reaches
        // the caller.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            result.add(packageInfo.packageName);
        }
        return result;
    }

    public static NativeAppInfo getInstalledAppInfo(String packageName) {
        PackageInfo pageInfo = getPackageInfo(packageName);
        // Null when the package is not installed, because getPackageInfo swallows
        // NameNotFoundException and returns null.
        return (pageInfo == null) ? null : parsePackageInfo(pageInfo);
    }

    public static PackageInfo getPackageInfo(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // Only NameNotFoundException is caught. Other exceptions propagate to the caller.
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            ALog.e("getInstalledAppInfo NameNotFoundException  packageName = " + packageName);
        }
        return packageInfo;
    }

    public static NativeAppInfo parsePackageInfo(PackageInfo info) {
        NativeAppInfo nativeAppInfo = new NativeAppInfo(info.packageName);
        nativeAppInfo.setName(info.applicationInfo.loadLabel(pm).toString());
        nativeAppInfo.setInstallTime(info.firstInstallTime);
        nativeAppInfo.setVersionCode(info.versionCode);
        nativeAppInfo.setVersionName(info.versionName);
        // APK file length at publicSourceDir, so app data is not counted. File.length gives 0 if
        // the file is missing.
        nativeAppInfo.setSize(getAppSpaceSize(info));
        nativeAppInfo
                .setSystem((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
        nativeAppInfo.setStatus(AppStatusEnum.INSTALLED);
        return nativeAppInfo;
    }

    /**
     * Maps packagename to appName from AppInfoHolderTable rows. A later row with the same package
     * overwrites an earlier one, and a null or empty result gives an empty map.
     */
    private static Map<String, String> getNameStored() {
        Map<String, String> nameMap = new HashMap<String, String>();
        List<DataRow> rows = AppInfoHolderTable.getRecord();
        if (null != rows && rows.size() != 0) {
            for (DataRow dataRow : rows) {
                nameMap.put((String) dataRow.getValueAt("packagename"),
                        (String) dataRow.getValueAt("appName"));
            }
        }
        return nameMap;
    }

    private static long getAppSpaceSize(PackageInfo packageInfo) {
        String apkPath = packageInfo.applicationInfo.publicSourceDir;
        File apkFile = new File(apkPath);
        return apkFile.length();
    }
}
