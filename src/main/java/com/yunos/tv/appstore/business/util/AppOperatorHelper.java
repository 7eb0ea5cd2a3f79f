/*
 * Connects package broadcasts to app state: a static listener turns install and removal events
 * into AppStatus updates for AppStatusManager, and static helpers pass user-initiated install and
 * uninstall requests to AppOperator. init registers the listener with PackageActionMgr and destroy
 * unregisters that same static instance, so events arrive only between those two calls.
 */
package com.yunos.tv.appstore.business.util;

import com.yunos.tv.appstore.broadcast.PackageActionMgr;
import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.database.AppDownloadingTable;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.as.lib.ALog;

/**
 * App操作助手类
 */
public class AppOperatorHelper {

    /**
     * Created eagerly; the listener reaches the private changeAppStatus through this instance.
     */
    private static AppOperatorHelper instance = new AppOperatorHelper();

    private AppOperatorHelper() {
    }

    public static AppOperatorHelper instance() {
        return instance;
    }

    public static void init() {
        PackageActionMgr.registerListener(mPackageActionListener);
    }

    public void destroy() {
        PackageActionMgr.unRegisterListener(mPackageActionListener);
    }

    private static PackageActionMgr.PackageActionListener mPackageActionListener = new PackageActionMgr.PackageActionListener() {
        @Override
        public void onPackageAdded(String packageName) {
            ALog.i("install", " ------------- " + packageName + " installed ------------- ");
            AppStatus appStatus;
            // A non-null result from appInstalled yields INSTALLED with the full installed info;
            // otherwise an UNKNOWN status is published carrying only the package name.
            if (null != AppInfoManager.appInstalled(packageName)) {
                InstalledAppInfo installedAppInfo = AppInfoManager.getInstance().getInstalledAppInfo(packageName);
                appStatus = new AppStatus(installedAppInfo, AppStatusEnum.INSTALLED);
                AppOperatorHelper.instance.changeAppStatus(appStatus);
            } else {
                ALog.e("install", "recived broadcast, but no pakage found , or launch intent not exist, packageName = " + packageName);
                appStatus = new AppStatus(packageName, AppStatusEnum.UNKNOWN);
                AppOperatorHelper.instance.changeAppStatus(appStatus);
            }
            // Runs in both branches, so the download record and the downloaded file are removed
            // after any install broadcast for the package.
            AppDownloadingTable.delete(packageName);
            DownloadHelper.deleteDownloadedFile(packageName);
        }

        @Override
        public void onPackageRemoved(String packageName) {
            ALog.i("install", " ------------- " + packageName + " uninstalled ------------- ");
            AppStatus appStatus;
            // A status is published only when appUninstalled returns null.
            if (null == AppInfoManager.appUninstalled(packageName)) {
                appStatus = new AppStatus(packageName, AppStatusEnum.UNINSTALL_SUCCEED);
                AppOperatorHelper.instance.changeAppStatus(appStatus);
            }
        }
    };

    /**
     * 安装应用
     *
     * @param localUri
     * @param from
     * @param way
     */
    public static boolean installApp(String localUri, String pkName, String appName, String from, String way) {
        ALog.d("install", " installApp localuri = " + localUri);
        AppOperator.install(localUri, pkName, appName, from, way);
        // Returns true whether or not AppOperator.install actually opened the installer.
        return true;
    }

    /**
     * 卸载应用
     *
     * @param pkName
     */
    public static void uninstallApp(String pkName, String appName) {
        ALog.d("install", "  uninstallApp  pkName = " + pkName);
        AppOperator.uninstall(pkName, appName);

    }
    private void changeAppStatus(AppStatus appStatus) {
        AppStatusManager.getInstance().changeAppStatus(appStatus);
    }

}
