/*
 * Converts database rows, installed-app records, downloading-app records and parsed APK file
 * properties into the installed-app and list value objects. A null input gives null, and so does a
 * row whose packagename column is blank. For a download whose status is completed, the list item
 * is rebuilt from the APK file on disk rather than from the record, and only when that package is
 * not installed. parseFileInfo is the shared path for file-based data.
 */
package com.yunos.tv.appstore.util;

import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppTypeEnum;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.as.database.DataRow;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.net.download.c.ApkFileProperty;

import java.io.File;

public class BeanUtil {

    /**
     * Reads the columns packagename, appType, appName, iconUrl, peripherals, catCode and catName.
     * The result is null when the row is null or packagename is blank.
     */
    public static InstalledAppInfo parseDatabaseDataRow(DataRow dataRow) {
        InstalledAppInfo appInfo = null;
        if (dataRow != null) {
            String packageName = dataRow.getStringValue("packagename");
            // The type code is looked up before the blank check, so the lookup runs even for a row
            // that yields null.
            AppTypeEnum appType = AppTypeEnum.getByCode(dataRow.getIntValue("appType"));
            if (!StringUtil.isBlank(packageName)) {
                appInfo = new InstalledAppInfo(packageName);
                appInfo.setType(appType);
                appInfo.setName(dataRow.getStringValue("appName"));
                appInfo.setIconUrl(dataRow.getStringValue("iconUrl"));
                appInfo.setPeripherals(dataRow.getStringValue("peripherals"));
                appInfo.setCatCode(dataRow.getStringValue("catCode"));
                appInfo.setCatName(dataRow.getStringValue("catName"));
            }
        }
        return appInfo;
    }

    /**
     * Lighter conversion that fills only the type, the name and the logo, which is taken from the
     * iconUrl column. It uses the same null rules as parseDatabaseDataRow.
     */
    public static ListAppInfo toListAppInfo(DataRow dataRow) {
        ListAppInfo appInfo = null;
        if (dataRow != null) {
            String packageName = dataRow.getStringValue("packagename");
            AppTypeEnum appType = AppTypeEnum.getByCode(dataRow.getIntValue("appType"));
            if (!StringUtil.isBlank(packageName)) {
                appInfo = new ListAppInfo(packageName);
                appInfo.setType(appType);
                appInfo.setName(dataRow.getStringValue("appName"));
                appInfo.setLogo(dataRow.getStringValue("iconUrl"));
                appInfo.setType(appType);
            }
        }

        return appInfo;
    }

    /**
     * The install time is copied as the sort time, and the icon URL becomes the logo.
     */
    public static ListAppInfo toListAppInfo(InstalledAppInfo appInfo) {
        ListAppInfo appVo = null;
        if (appInfo != null) {
            appVo = new ListAppInfo(appInfo.getPkName());
            appVo.setType(appInfo.getType());
            appVo.setSortTime(appInfo.getInstallTime());
            appVo.setLogo(appInfo.getIconUrl());
            appVo.setName(appInfo.getName());
            appVo.setSize(appInfo.getSizeString());
            appVo.setType(appInfo.getType());
            appVo.setVersionName(appInfo.getVersionName());
        }
        return appVo;
    }

    /**
     * Three outcomes. A completed download whose package is not installed is rebuilt from the APK
     * file, using the request time as its sort time. A completed download whose package is already
     * installed returns null. Any other status copies the record's fields, including its local URI
     * and progress.
     */
    public static ListAppInfo toListAppInfo(DownloadingAppInfo downloadingAppInfo) {
        ListAppInfo appVo = null;

        if (downloadingAppInfo != null) {
            if (downloadingAppInfo.getStatus() == AppStatusEnum.DOWNLOAD_COMPLETED) {
                if (!AppInfoManager.isInstalled(downloadingAppInfo.getPkName())) {
                    File file = DownloadHelper.getDownloadedFilePath(downloadingAppInfo.getPkName());
                    long time = System.currentTimeMillis();
                    ApkFileProperty info = DownloadHelper.getDownloadedFile(file);
                    // Logs how many milliseconds reading the package file took.
                    ALog.d("speed", " parse package spend = " + (System.currentTimeMillis() - time));
                    appVo = parseFileInfo(info);
                    // parseFileInfo returns null when the file could not be read, so there is
                    // nothing to set a sort time on.
                    if (appVo != null) {
                        // Replaces the sort time of 0 that parseFileInfo sets with the download
                        // request time.
                        appVo.setSortTime(downloadingAppInfo.getRequestTime());
                    }
                }
            } else {
                appVo = new ListAppInfo(downloadingAppInfo.getPkName());
                appVo.setType(downloadingAppInfo.getType());
                appVo.setSortTime(downloadingAppInfo.getRequestTime());
                appVo.setLogo(downloadingAppInfo.getIconUrl());
                appVo.setName(downloadingAppInfo.getName());
                appVo.setSize(downloadingAppInfo.getSizeString());
                appVo.setVersionName(downloadingAppInfo.getVersionName());
                appVo.setAppPath(downloadingAppInfo.getLocalUri());
                appVo.setProgress(downloadingAppInfo.getProgress());
            }
        }
        return appVo;
    }

    /**
     * The sort time is fixed at 0 and the app path is the file's absolute path. No type, logo or
     * progress is set.
     */
    public static ListAppInfo parseFileInfo(ApkFileProperty fileInfo) {
        ListAppInfo appVo = null;
        if (fileInfo != null) {
            appVo = new ListAppInfo(fileInfo.getPackageName());
            appVo.setSortTime(0);
            appVo.setName(fileInfo.getName());
            appVo.setSize(fileInfo.getSize());
            appVo.setVersionName(fileInfo.getVersion());
            appVo.setVersionCode(fileInfo.getVerCode());
            appVo.setAppPath(fileInfo.getAbsolutePath());
        }
        return appVo;
    }
}
