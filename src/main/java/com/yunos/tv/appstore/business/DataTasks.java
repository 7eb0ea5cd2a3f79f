/*
 * Holds the tasks that DataMgr runs on its thread pool. Each task stores its listener in
 * mDataListener and computes its result in doRequest. One task builds the "my apps" list by
 * merging downloaded files, active downloads, queued downloads and installed apps. The other two
 * load an icon, for an installed package or for an APK file.
 */
package com.yunos.tv.appstore.business;

import android.graphics.drawable.Drawable;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.BeanUtil;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.appstore.vo.NativeAppInfo;
import com.yunos.tv.as.net.download.c.ApkFileProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DataTasks {

    /**
     * 查询 已经下载,下载中,安装过得app (查询我的应用)
     *
     *
     */
    public static class QueryManageTask extends AbsDataTask<List<ListAppInfo>> {

        QueryManageTask(DataMgr.IDataRequestListener<List<ListAppInfo>> dataRequestListener) {
            mDataListener = dataRequestListener;
        }

        @Override
        public List<ListAppInfo> doRequest() {

        	// This set keeps each package to one entry, and the first source wins in the order
        	// downloaded, downloading, waiting, installed. Example: a package that is both
        	// downloading and installed appears once, as DOWNLOAD_PROGRESS.
        	Set<String> alreadyExists = new HashSet<String>();
            List<ListAppInfo> result = new ArrayList<>();

            // 遍历已下载、下载中、已安装列表 >>> 排除应用自身, 排除重复
            ListAppInfo tempBaseAppInfo;
            // 下载完成
            List<ApkFileProperty> downloadList = DownloadHelper.getDownloadedList();
            for (ApkFileProperty property : downloadList) {
                String packageName = property.getPackageName();
                if(alreadyExists.contains(packageName)) {
                	continue;
                }
                if (packageName.equals(ASApplication.getInstance().getPackageName())) { // 排除应用自身
                    continue;
                }
                final AppStatusEnum status = AppStatusEnum.DOWNLOAD_COMPLETED;

                NativeAppInfo nativeAppInfo = AppInfoManager.getInstance().getInstalledApp(packageName);
                // 已安装：安装包版本不高于已安装版本时删除安装包
                if (nativeAppInfo != null) {
                    // A newer file is listed as completed below. A deleted file's package is
                    // skipped, and not added to alreadyExists, so the installed loop lists it.
                    if (nativeAppInfo.getVersionCode() >= property.getVerCode()) {
                        // Example: installed version 12 with a file of version 12 deletes the
                        // file, while a file of version 13 is listed. The query therefore changes
                        // disk state.
                        DownloadHelper.deleteDownloadedFile(packageName);
                        continue;
                    }
                }

                // The entry is marked DOWNLOAD_COMPLETED even when an older version is installed.
                tempBaseAppInfo = BeanUtil.parseFileInfo(property);
                tempBaseAppInfo.setStatus(status);
                result.add(tempBaseAppInfo);
                alreadyExists.add(tempBaseAppInfo.getPackageName());
            }

            // 下载中
            List<DownloadingAppInfo> downloadingList = DownloadHelper.getDownloadingList();
            for (DownloadingAppInfo downloading : downloadingList) {
            	if(alreadyExists.contains(downloading.getPkName())) {
            		continue;
            	}
            	tempBaseAppInfo = BeanUtil.toListAppInfo(downloading);
                tempBaseAppInfo.setStatus(AppStatusEnum.DOWNLOAD_PROGRESS);
                // Progress is copied from the download record. Waiting entries below get no
                // progress.
                tempBaseAppInfo.setProgress(downloading.getProgress());
                result.add(tempBaseAppInfo);
                alreadyExists.add(downloading.getPkName());
            }

            // 等待下载
            List<DownloadingAppInfo> downloadWaitAppInfoList = DownloadHelper.getDownloadWaitList();
            for (DownloadingAppInfo download : downloadWaitAppInfoList) {
            	if(alreadyExists.contains(download.getPkName())) {
            		continue;
            	}
            	tempBaseAppInfo = BeanUtil.toListAppInfo(download);
                tempBaseAppInfo.setStatus(AppStatusEnum.DOWNLOAD_WAIT);
                result.add(tempBaseAppInfo);
                alreadyExists.add(download.getPkName());
            }

            // 已经安装
            List<InstalledAppInfo> installedAppList = AppInfoManager.getInstance().getInstalledAllInfos();
            for (InstalledAppInfo installed : installedAppList) {
                if (alreadyExists.contains(installed.getPkName())) {
                    continue;
                }

                tempBaseAppInfo = BeanUtil.toListAppInfo(installed);
                AppStatusEnum status;
                // This applies the same WAIT_UPDATE or INSTALLED rule as
                // AppStatusManager.getCurrentStatus, but nothing is cached here.
                if (UpdateMgr.getInstance().isUpdateable(installed.getPkName())) {
                    status = AppStatusEnum.WAIT_UPDATE;
                } else {
                    status = AppStatusEnum.INSTALLED;
                }

                tempBaseAppInfo.setStatus(status);
                result.add(tempBaseAppInfo);
                alreadyExists.add(installed.getPkName());
            }

            // The list holds the groups in source order: downloaded, then downloading, waiting and
            // installed.
            return result;
        }
    }

    public static class getInstalledAppIconTask extends AbsDataTask<Drawable> {
        private String packageName;

        getInstalledAppIconTask(String packageName, DataMgr.IDataRequestListener<Drawable> dataRequestListener) {
            this.packageName = packageName;
            mDataListener = dataRequestListener;
        }

        @Override
        public Drawable doRequest() {
            // This runs on DataMgr's pool thread, not the caller's.
            return ResUtil.getSystemApkThumbnail(packageName);
        }
    }

    public static class getUnInstalledAppIconTask extends AbsDataTask<Drawable> {
        private String apkPath;

        getUnInstalledAppIconTask(String apkPath, DataMgr.IDataRequestListener<Drawable> dataRequestListener) {
            this.apkPath = apkPath;
            mDataListener = dataRequestListener;
        }

        @Override
        public Drawable doRequest() {
            // The icon is read from the APK file at apkPath on the pool thread.
            return ResUtil.getUninstalledAPKIcon(apkPath);
        }
    }

}
