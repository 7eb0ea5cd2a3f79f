/*
 * Coordinates APK downloads for the app store. downloadApk checks the network, the download queues
 * and any file already on disk. It then records the request in memory and in the downloading table
 * through holdInfo, and hands it to one shared DownloadManager. That manager reports back through
 * DownloadStatusListener, which turns each event into an AppStatus broadcast, updates or deletes
 * the table row, asks for installation of finished files and drops the in-memory entry. init must
 * run before the rest, because it creates apkFileMgr, registers the network listener and schedules
 * RedownloadTask to restart downloads recorded in the table.
 */
package com.yunos.tv.appstore.business.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.base.net.NetworkManager;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.business.AppTypeEnum;
import com.yunos.tv.appstore.business.DataMgr;
import com.yunos.tv.appstore.business.InnerDataMgr;
import com.yunos.tv.appstore.database.AppDownloadingTable;
import com.yunos.tv.appstore.database.AppInfoHolderTable;
import com.yunos.tv.appstore.net.DataTasks;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.as.database.DataRow;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.FileUtil;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.net.download.c.ApkFileManager;
import com.yunos.tv.as.net.download.c.ApkFileProperty;
import com.yunos.tv.as.net.download.c.DownloadManager;
import com.yunos.tv.as.net.download.c.DownloadRequest;
import com.yunos.tv.as.net.download.c.IDownloadListener;
import com.yunos.tv.as.net.exception.DataErrorEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadHelper {
    private static final String TAG = "DownloadHelper";

    /**
     * Assigned only in init; checkDiskFile, getDownloadedList, getDownloadedFile and the
     * status-update methods dereference it, so they need init to have run first.
     */
    private static ApkFileManager apkFileMgr;

    /**
     * One manager is shared by every static method here, and every download event it raises is
     * delivered to DownloadStatusListener.
     */
    private static DownloadManager sDownloadMgr = new DownloadManager(3, new DownloadStatusListener(), 0.25f);

    /**
     * Keyed by package name. holdInfo adds an entry; getDownloadingAppInfo may rebuild one;
     * removeInfo drops it when a download finishes, is cancelled or fails, but not when a
     * failure only pauses it.
     */
    private static volatile ConcurrentHashMap<String, DownloadingAppInfo> sDataMap = new ConcurrentHashMap<String, DownloadingAppInfo>();

    /**
     * The file manager is created before the delayed RedownloadTask is posted, because that task
     * calls downloadApk, whose checkDiskFile uses apkFileMgr; the task runs 3000 ms later on
     * InnerDataMgr's queue.
     */
    public static void init(Context ctx) {
        apkFileMgr = new ApkFileManager(ctx, null);
        NetworkManager.instance().registerStateChangedListener(DownloadHelper.mListener);
        // 程序启动时，要恢复断点下载
        InnerDataMgr.getInstance().postTaskDelayed(new RedownloadTask(), 3000);
    }

    /**
     * On reconnect the manager is told to resume; on disconnect it is told to stop, and the
     * network dialog is shown only when hasTask finds a running or waiting download.
     */
    static NetworkManager.INetworkListener mListener = new NetworkManager.INetworkListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, NetConnectionType lastNetType, NetConnectionType currNetType) {
            if (isConnected) {
                sDownloadMgr.onNetworkConnect();
            } else {
                sDownloadMgr.onNetworkDisconnect();
                if (hasTask()) {
                    ASApplication.getInstance().showNetWorkDialog(false);
                }
            }
        }
    };

    /**
     * 注意<br>
     * 只用于程序启动时，需要恢复下载纪录中断掉的情况。
     *
     */
    private static class RedownloadTask implements Runnable {
        @Override
        public void run() {
            // Works in two passes over the rows of the downloading table. Rows whose package has a
            // .tmp file are restarted from scratch, and the rest are reissued as they are;
            // downloadApk may still skip any row silently when there is no network or the package
            // is already queued.
            List<DataRow> dbList = AppDownloadingTable.getRecord();
            Iterator<DataRow> itr = dbList.iterator();
            DataRow dataRow;
            while (itr.hasNext()) {
                dataRow = itr.next();
                String packageName = dataRow.getStringValue("packagename");
                // 如果下载中断则重新下载
                if (isDownloadBroken(packageName)) {
                    // 删除tmp文件，重新下载
                    deleteDownloadedFile(packageName);
                    // apkUrl 地址
                    String apkUrl = dataRow.getStringValue("apkUrl");
                    String iconUrl = dataRow.getStringValue("icon");
                    String appName = dataRow.getStringValue("appName");
                    String md5 = dataRow.getStringValue("md5");
                    String catCode = dataRow.getStringValue("catcode");
                    int verCode = dataRow.getIntValue("verCode");
                    String verName = dataRow.getStringValue("verName");
                    // 从哪里打开，从哪里进入
                    String from = dataRow.getStringValue("fromPage");
                    String way = dataRow.getStringValue("way");
                    String size = dataRow.getStringValue("size");
                    // A blank stored size falls back to "0M", so the display string is never
                    // empty.
                    if(StringUtil.isBlank(size)) {
                        size = "0M";
                    }
                    downloadApk(packageName, apkUrl, verCode, verName, appName, iconUrl, size, md5, catCode, from, way);
                    // 去除已经尝试下载的
                    itr.remove();
                }
            }
            // 下载DownloadTable中剩余的url
            for (DataRow row : dbList) {
                String packageName = row.getStringValue("packagename");
                String apkUrl = row.getStringValue("apkUrl");
                String iconUrl = row.getStringValue("icon");
                String appName = row.getStringValue("appName");
                String md5 = row.getStringValue("md5");
                String catCode = row.getStringValue("catcode");
                int verCode = row.getIntValue("verCode");
                String verName = row.getStringValue("verName");
                // 从哪里打开，从哪里进入
                String from = row.getStringValue("fromPage");
                String way = row.getStringValue("way");

                String size = row.getStringValue("size");
                if(StringUtil.isBlank(size)) {
                    size = "0M";
                }

                downloadApk(packageName, apkUrl, verCode, verName, appName, iconUrl, size, md5, catCode, from, way);
            }
        }

    }

    /**
     * Every callback casts the key to String, because downloadApk always passes the package name
     * as the key to sDownloadMgr.start.
     */
    private static class DownloadStatusListener implements IDownloadListener {
        @Override
        public void downloadWait(Object key, DownloadRequest downloadFileInfo) {
            logi("install", key + " , downloadHelper.downloadWait");
            changeAppStatus((String) key, AppStatusEnum.DOWNLOAD_WAIT, downloadFileInfo);
            // modify table status
            AppDownloadingTable.updateDownloadStatus((String) key, "waiting");
        }

        @Override
        public void downloadStart(Object key, DownloadRequest downloadFileInfo) {
            logi("install", key + " , downloadHelper.downloadStart");
            changeAppStatus((String) key, AppStatusEnum.DOWNLOAD_START, downloadFileInfo);
            // modify table status
            AppDownloadingTable.updateDownloadStatus((String) key, "downloading");
        }

        @Override
        public void downloadFinish(Object key, DownloadRequest downloadFileInfo) {
            logi("install", key + " , downloadHelper.downloadFinish");
            String packageName = (String) key;
            AppStatus appStatus;
            // A finished download is reported as DOWNLOAD_COMPLETED_UPDATEABLE when DataMgr marks
            // the package updateable, and as DOWNLOAD_COMPLETED otherwise.
            if (DataMgr.getInstance().isUpdateable(packageName)) {
                appStatus = changeAppStatus(packageName, AppStatusEnum.DOWNLOAD_COMPLETED_UPDATEABLE, downloadFileInfo);
            } else {
                appStatus = changeAppStatus(packageName, AppStatusEnum.DOWNLOAD_COMPLETED, downloadFileInfo);
            }
            // 仅仅关心完成即可，与是否可更新无关
            AppDownloadingTable.delete(packageName);
            // The info is the copy made by getDownloadingAppInfo; if its entry was rebuilt instead
            // of coming from holdInfo, from and way were never set on it.
            DownloadingAppInfo appInfo = (DownloadingAppInfo) appStatus.getAppInfo();
            AppOperatorHelper.installApp(downloadFileInfo.getLocalUri(), packageName, appInfo.getName(), appInfo.getFrom(), appInfo.getWay());
            sDownloadMgr.nextDownload(key);
            InnerDataMgr.getInstance().postTask(new DataTasks.SyncDtimeTask(packageName, null));
            // removeInfo comes last, because changeAppStatus above still reads the sDataMap entry
            // to build the status.
            removeInfo(packageName);
        }

        @Override
        public void downloadCancel(Object key, DownloadRequest downloadFileInfo) {
            logi("install", key + " , downloadHelper.downloadCancel");
            String packageName = (String) key;
            // The state a cancel returns to depends on what is installed: an updateable installed
            // app gets UPDATE_CANCEL, any other installed app goes back to INSTALLED, and an app
            // that is not installed gets DOWNLOAD_CANCEL.
            InstalledAppInfo info = AppInfoManager.getInstance().getInstalledAppInfo((String) key);
            if (info != null) {
                if (DataMgr.getInstance().isUpdateable(packageName)) {
                    info.setStatus(AppStatusEnum.UPDATE_CANCEL);
                    changeAppStatus(new AppStatus(info, AppStatusEnum.UPDATE_CANCEL));
                } else {
                    changeAppStatus(new AppStatus(info, AppStatusEnum.INSTALLED));
                }
            } else {
                changeAppStatus(new AppStatus(packageName, AppStatusEnum.DOWNLOAD_CANCEL));
            }

            // A cancel discards the partial and complete files and the table row, so a later
            // downloadApk starts from nothing.
            deleteDownloadedFile(packageName);
            AppDownloadingTable.delete(packageName);
            removeInfo(packageName);
        }

        @Override
        public void downloadPause(Object key, DownloadRequest downloadFileInfo) {
            logi("install", key + " , downloadHelper.downloadPause");
            // A pause only broadcasts the status; the file, the table row and the sDataMap entry
            // are all kept so the download can resume.
            changeAppStatus((String) key, AppStatusEnum.DOWNLOAD_PAUSED, downloadFileInfo);
        }

        @Override
        public void downloadProgress(Object key, DownloadRequest downloadFileInfo, int downloadProgress) {
            logi("install", key + " , downloadHelper.downloadProgress , downloadProgress = " + downloadProgress);
            changeAppStatus((String) key, AppStatusEnum.DOWNLOAD_PROGRESS, downloadFileInfo);
        }

        @Override
        public void downloadError(Object key, DownloadRequest downloadFileInfo, DataErrorEnum error) {
            logi("install", key + " , downloadHelper.downloadError error = " + error.getMessage());
            // The unknown-error text remains for any error value without a case; those values fall
            // through to the toast and removeInfo below.
            String errMsg = ResUtil.getString(R.string.unknown_error);
            switch (error) {
            // The status is broadcast as cancelled before cancelDownload is called on the manager,
            // and after the switch the entry and row are removed.
            case DOWNLOAD_FILE_NOT_EXISTS:
                errMsg = error.getMessage();
                changeAppStatus(new AppStatus((String) key, AppStatusEnum.DOWNLOAD_CANCEL));
                cancelDownload(key);
                break;
            case DOWNLOAD_LACK_OF_SPACE:
                /* as DOWNLOAD_STORAGE_FAILED */
            case DOWNLOAD_STORAGE_FAILED:
                /* will not clear downloaded file*/
                downloadPause(key, downloadFileInfo);
                errMsg = error.getMessage();
                // The space asked for is the request's total size plus
                // AppOperator.getBaseCapacity(), so the dialog asks for more room than the APK
                // alone.
                AppStatusManager.getInstance().showLackSpaceDialog(downloadFileInfo.getPkName(),
                    downloadFileInfo.getName(), downloadFileInfo.getTotalSize() + AppOperator.getBaseCapacity());
                // Returning here skips removeInfo, so the entry and the table row survive for a
                // resume once space is freed.
                return /* no toast, the dialog is shown instead */;
            case DOWNLOAD_FILE_BROKEN:
                errMsg = ResUtil.getString(R.string.server_unavailable);
                changeAppStatus(new AppStatus((String) key, AppStatusEnum.DOWNLOAD_CANCEL));
                cancelDownload(key);
                break;
            // This is the only case besides the storage errors that returns before removeInfo.
            case DOWNLOAD_NET_FAILED:
                errMsg = error.getMessage();
                // Net failure pauses instead of cancelling, so the partial file stays. Like the lack
                // of space, it keeps the info and downloading row for a later resume.
                downloadPause(key, downloadFileInfo);
                ASApplication.showToast(errMsg, Toast.LENGTH_LONG);
                return;
            }
            ASApplication.showToast(errMsg, Toast.LENGTH_LONG);
            // 状态已经通知了界面，可以进行移除操作。
            removeInfo((String) key);
        }
    }

    /**
     * params must hold at least two values, from and then way; fewer throws
     * ArrayIndexOutOfBoundsException. The method writes the sDataMap entry and a downloading row
     * with progress 0 and status "waiting". It also writes an AppInfoHolderTable row that
     * getDownloadingAppInfo later reads back to rebuild the icon, category and type.
     */
    private static void holdInfo(String packageName, String apkUrl, String appName, String icon, String size, String md5, long requestTime, String catCode, int verCode, String verName, String ... params) {
        final String from = params[0], way = params[1];

        DownloadingAppInfo info = new DownloadingAppInfo(packageName);
        info.setApkUrl(apkUrl);
        info.setIconUrl(icon);
        info.setName(appName);
        info.setRequestTime(requestTime);
        info.setSizeString(size);
        info.setCatCode(catCode);
        info.setMd5(md5);
        info.setVersionCode(verCode);
        info.setVersionName(verName);
        info.setFrom(from);
        info.setWay(way);
        sDataMap.put(packageName, info);
        // save download info
        AppDownloadingTable.replace(packageName, apkUrl, icon, appName, verCode, verName, 0, requestTime, "waiting", size, md5, catCode, from, way);

        AppInfoHolderTable.replace(packageName, appName, null, catCode, null, icon, AppTypeEnum.ALL, null, null);
    }

    private static void removeInfo(String packageName) {
        if (sDataMap.containsKey(packageName)) {
            sDataMap.remove(packageName);
        }
        // The table row is deleted even when no sDataMap entry exists, so stale rows are cleared
        // too.
        AppDownloadingTable.delete(packageName);
    }

    /**
     * 检查磁盘apk文件
     *
     * @param packageName
     * @param verCode
     * @return always true
     */
    private static boolean checkDiskFile(String packageName, int verCode) {
        // A complete .apk is deleted (with any .tmp) when the file manager cannot read it or its
        // version is lower. For example, a file with verCode 5 is deleted for a request of 6, and
        // a file with verCode 6 is kept. The method then returns true, so downloadApk never stops
        // at this check.
        File idDownloadedFilepath = getDownloadedFilePath(packageName);
        if (null != idDownloadedFilepath) {// apk文件已存在
            ApkFileProperty fileProperty = apkFileMgr.getFileInfo(idDownloadedFilepath);
            if (null == fileProperty || fileProperty.getVerCode() < verCode) {// 文件不完整，或者文件要下载的的文件更旧
                deleteDownloadedFile(packageName);
            }
        }
        return true;
    }

    /**
     * 查看是否存在下载等待队列
     *
     * @param packageName
     * @return
     */
    private static boolean isInDownloadList(String packageName) {
        // 查看正在下载中
        if (sDownloadMgr.isDwonloading(packageName)) {
            return true;
        }

        if (sDownloadMgr.isWaiting(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * 下载APK<br>
     * 此方法会先检查网络，并检查下载列表中是否包含同一个对象<br>
     * 然后检查下载的包的文件是否完整，如不完整则删除<br>
     * 最后调用下载管理器下载文件
     *
     * @param apkUrl
     *            APK文件下载路径
     * @param name
     *            APK文件名称
     * @param icon
     *            APK图标路径
     * @param md5
     *            APK文件MD5
     */
    public static void downloadApk(String packageName, String apkUrl, int verCode, String verName, String name, String icon, String sizeShow, String md5, String category, final String fromPage, final String way) {
        logd("install", "DownloadHelper.downloadApk packageName = " + packageName + ", apkUrl = " + apkUrl);

        // The checks run in this order: network, duplicate request, disk file. Only then are the
        // request built, holdInfo called and the manager started.
        if (!NetworkManager.instance().isNetworkConnected()) {
            ASApplication.getInstance().showNetWorkDialog(false);
            return;
        }

        if (isInDownloadList(packageName)) {
            return;
        }

        if (!checkDiskFile(packageName, verCode)) {
            return;
        }

        String apkNetUrl = StringUtil.getUrl(apkUrl);
        // The local target candidates come from getApkUrlCandidates, which lists the SD card path
        // first when a card is present.
        DownloadRequest r = new DownloadRequest(name, apkNetUrl, getApkUrlCandidates(packageName), packageName, md5);

        // 放入管理线程中，进行下载
        logd("install", " ----------- start download request-" + r);
        // holdInfo runs before start, so the listener callbacks raised by start find the full
        // entry in sDataMap instead of rebuilding a partial one.
        holdInfo(packageName, apkUrl, name, icon, sizeShow, md5, r.getRequestTime(), category, verCode, verName, fromPage, way);
        sDownloadMgr.start(packageName, r);
    }

    /**
     * 获取指定下载对象的进度
     *
     * @param key
     * @return
     */
    public static int getProgress(Object key) {
        return sDownloadMgr.getProgress(key);
    }

    /**
     * 获取下载等待队列列表
     *
     * @return
     */
    public static List<DownloadingAppInfo> getDownloadWaitList() {
        List<DownloadRequest> tmpList = sDownloadMgr.getDownloadWaitList();
        return parseReqList(tmpList);
    }

    /**
     * 获取正在下载队列列表
     *
     * @return
     */
    public static List<DownloadingAppInfo> getDownloadingList() {
        List<DownloadRequest> tmpList = sDownloadMgr.getDownloadingList();
        return parseReqList(tmpList);
    }

    /**
     * 指定的项是否正在下载
     *
     * @return
     */
    public static boolean isDownloadingCurrent(Object key) {
        return sDownloadMgr.isDwonloading(key);
    }

    /**
     * 指定的项是否在等待队列中
     *
     * @return
     */
    public static boolean isWattingCurrent(Object key) {
        return sDownloadMgr.isWaiting(key);
    }

    /**
     * 获取下载完成的文件列表
     *
     * @return
     */
    public static List<ApkFileProperty> getDownloadedList() {
        return apkFileMgr.listFiles();
    }

    /**
     * 获取某个文件的包信息
     *
     * @param file
     * @return
     */
    public static ApkFileProperty getDownloadedFile(File file) {
        return apkFileMgr.getFileInfo(file);
    }

    /**
     * 将下载请求列表转换为<tt>DownloadingAppInfo</tt>列表
     *
     * @param tmpList
     * @return
     */
    private static List<DownloadingAppInfo> parseReqList(List<DownloadRequest> tmpList) {
        // Each request is turned into a copy of its sDataMap entry, which is created if missing.
        // Its progress is copied and its status is forced to DOWNLOAD_PROGRESS, even for requests
        // that are only waiting.
        List<DownloadingAppInfo> result = new ArrayList<DownloadingAppInfo>(tmpList.size());
        for (DownloadRequest item : tmpList) {
            DownloadingAppInfo info = getDownloadingAppInfo(item.getPkName(), item);
            info.setProgress(item.getProgress());
            info.setStatus(AppStatusEnum.DOWNLOAD_PROGRESS);
            result.add(info);
        }
        return result;
    }

    /**
     * 是否有下载任务
     *
     * @return true 有正在下载或等待的任务,false 没有
     */
    public static boolean hasTask() {
        // The result is true when either the downloading list or the wait list has at least one
        // request.
        return sDownloadMgr.getDownloadingList().size() > 0 || sDownloadMgr.getDownloadWaitList().size() > 0;
    }

    /**
     * 该包是否在下载或等待队列中
     *
     * @param packageName
     * @return
     */
    public static boolean isDownloading(String packageName) {
        // The package name is matched by equals against both lists, instead of the key lookups
        // that isInDownloadList uses.
        for (DownloadRequest item : sDownloadMgr.getDownloadingList()) {
            if (item.getPackageName().equals(packageName)) {
                return true;
            }
        }
        for (DownloadRequest item : sDownloadMgr.getDownloadWaitList()) {
            if (item.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 变更下载是否限速
     *
     * @param enable
     */
    public static void speedLimit(boolean enable) {
        sDownloadMgr.speedLimit(enable);
    }

    /**
     * 自动连续下载
     *
     */
    public static void continueDownload() {
        logd("install", " ----------- downloadManager.continueDownload ----------");
        sDownloadMgr.continueDownload(false);
    }

    /**
     * 暂停下载
     *
     * @param key
     *            下载对象唯一标识
     */
    public static void pauseDownload(Object key) {
        logd("install", " ----------- downloadManager.downloadPause ----------");
        sDownloadMgr.pause(key);
    }

    /**
     * 取消下载
     *
     * @param key
     *            取消下载的对象标识<br>
     */
    public static void cancelDownload(final Object key) {
        logd("install", " ----------- downloadManager.downloadCancel ----------");
        sDownloadMgr.cancel(key);
    }

    /**
     * 删除下载的文件
     */
    public static void deleteDownloadedFile(String packageName) {
        // getApkFileUrl returns the .apk path even when only the .tmp exists, so both files are
        // resolved in the same directory.
        File apkFile = new File(getApkFileUrl(packageName));
        File tmpFile = new File(getApkFileUrl(packageName) + ".tmp");
        if (apkFile.exists() && apkFile.isFile()) {
            apkFile.delete();
        }
        if (tmpFile.exists() && tmpFile.isFile()) {
            tmpFile.delete();
        }
    }

    /**
     * 判断是否该apk有一个即将完成但是没有完成的文件
     *
     * @param packageName
     * @return true:.tmp file exist false:.tmp does not exist
     */
    public static boolean isDownloadBroken(String packageName) {
        // The result is true whenever a .tmp sits at the resolved path, even if a complete .apk
        // sits there as well.
        String apkFileName = getApkFileUrl(packageName);
        String tempApkFileName = apkFileName + ".tmp";
        File file = new File(tempApkFileName);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * 判断、获取磁盘上有完整的文件
     *
     * @param packageName
     * @return 存在返回文件，否则null
     */
    public static File getDownloadedFilePath(String packageName) {
        String apkFileName = getApkFileUrl(packageName);
        File file = new File(apkFileName);
        if (file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    /**
     * 获取apk下载后的存放路径
     *
     * @param packageName
     *            apk包名
     * @return apk存放路径
     */
    public static String getCompleteApkFileUrl(String packageName) {
        // The SD card path is checked first and then internal storage; .tmp files are ignored, and
        // "none" is returned when neither location has the .apk.
        String apkFileName;
        if (SystemUtil.hasSdcard()) {
            apkFileName = FileUtil.getSDCardApkPath() + packageName + ".apk";
            File file = new File(apkFileName);
            if (file.exists() && file.isFile()) {
                return apkFileName;
            }
        }
        apkFileName = FileUtil.getInternalApkPath(ASApplication.getInstance()) + packageName + ".apk";
        File file = new File(apkFileName);

        return file.exists() && file.isFile() ? apkFileName : "none";
    }

    /**
     * The lookup goes through SD .apk, SD .tmp, internal .apk and internal .tmp, in that order,
     * and a .tmp match still returns the .apk name. For example, when only internal x.apk.tmp
     * exists, the result is the internal x.apk path. "none" is returned when nothing matches.
     */
    public static String getApkFileUrl(String packageName) {
        String apkFileName;
        if (SystemUtil.hasSdcard()) {
            apkFileName = FileUtil.getSDCardApkPath() + packageName + ".apk";
            File file = new File(apkFileName);
            if (file.exists() && file.isFile()) {
                return apkFileName;
            }
            file = new File(apkFileName + ".tmp");
            if (file.exists() && file.isFile()) {
                return apkFileName;
            }
        }
        apkFileName = FileUtil.getInternalApkPath(ASApplication.getContext()) + packageName + ".apk";
        File file = new File(apkFileName);
        if (file.exists() && file.isFile()) {
            return apkFileName;
        }
        file = new File(apkFileName + ".tmp");
        return file.exists() && file.isFile() ? apkFileName : "none";
    }

    /**
     * get apk download path as a local url candidates
     *
     * @param packageName
     * @return
     */
    public static String[] getApkUrlCandidates(String packageName) {
        // This uses FileUtil.hasSdcard, while the path lookups above use SystemUtil.hasSdcard.
        String[] localUriCandidates;
        if (FileUtil.hasSdcard()) {
            localUriCandidates = new String[] { FileUtil.getSDCardApkPath() + packageName + ".apk",
                    FileUtil.getInternalApkPath(ASApplication.getInstance()) + packageName + ".apk" };
        } else {
            localUriCandidates = new String[] { FileUtil.getInternalApkPath(ASApplication.getInstance()) + packageName
                    + ".apk" };
        }
        return localUriCandidates;
    }

    /**
     * The status is set on the copy returned by getDownloadingAppInfo, not on the sDataMap entry.
     * Progress is taken from req when one is given. The AppStatus is returned so that
     * downloadFinish can read the app info from it.
     */
    private static AppStatus changeAppStatus(final String packageName, final AppStatusEnum status,
            DownloadRequest req) {
        DownloadingAppInfo appInfo = getDownloadingAppInfo(packageName, req);
        AppStatus stat = new AppStatus(packageName, status);
        appInfo.setStatus(status);
        if (null != req) {
            stat.setProgress(req.getProgress());
        }
        stat.setAppInfo(appInfo);
        AppStatusManager.getInstance().changeAppStatus(stat);
        return stat;
    }

    private static void changeAppStatus(AppStatus stat) {
        AppStatusManager.getInstance().changeAppStatus(stat);
    }

    /**
     * A missing entry is rebuilt from req (md5, name, request time, size, remote URL) and from the
     * AppInfoHolderTable row (type, icon, category), then stored in sDataMap.
     */
    private static DownloadingAppInfo getDownloadingAppInfo(final String packageName, DownloadRequest req) {
        DownloadingAppInfo appInfo = sDataMap.get(packageName);
        if (null == appInfo) {
            appInfo = new DownloadingAppInfo(packageName);
            if (null != req) {
                appInfo.setMd5(req.getMd5());
                appInfo.setName(req.getName());
                appInfo.setRequestTime(req.getRequestTime());
                appInfo.setSizeString(req.getSizeShow());
                appInfo.setApkUrl(req.getRemoteUri());
            }

            DataRow row = AppInfoHolderTable.getRecord(packageName);
            if (null != row) {
                appInfo.setType(AppTypeEnum.getByCode(row.getIntValue("appType")));
                appInfo.setIconUrl(row.getStringValue("iconUrl"));
                appInfo.setCatCode(row.getStringValue("catCode"));
            }

            sDataMap.put(packageName, appInfo);
        }
        // Progress is written to the stored entry before copying, so the map keeps the latest
        // progress.
        if (null != req) {
            appInfo.setProgress(req.getProgress());
        }
        // Callers get a clone, so their setStatus or setProgress calls do not change the shared
        // entry; if cloning fails, the shared object itself is returned.
        try {
            appInfo = (DownloadingAppInfo) appInfo.clone();
        } catch (CloneNotSupportedException e) {
        }
        return appInfo;
    }

    /**
     * 更新已下载完成的应用的状态
     */
    public static void updateDownloadedFilesStatus() {
        // Every listed file is marked DOWNLOAD_COMPLETED_TMP, and updateCurrentStatus then applies
        // the marks in one step.
        for (ApkFileProperty afp : apkFileMgr.listFiles()) {
            if (afp != null)
                AppStatusManager.setCurrentStatus(afp.getPackageName(), AppStatusEnum.DOWNLOAD_COMPLETED_TMP);
        }

        AppStatusManager.updateCurrentStatus();
    }

    /**
     * 更新对应的已下载文件包名的应用的状态
     *
     * @param packageName
     */
    public static void updateDownloadedFileStatus(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // The single name is wrapped in a mutable list and passed to the list version below.
        List<String> packageNameList = new ArrayList<String>(Arrays.asList(packageName));
        updateDownloadedFileStatus(packageNameList);
    }

    /**
     * 更新对应的已下载文件包名的应用的状态
     *
     * @param packageNameList
     */
    public static void updateDownloadedFileStatus(List<String> packageNameList) {
        if (packageNameList == null || packageNameList.isEmpty()) {
            return;
        }
        ALog.d(TAG, "want to chekck status package list: " + packageNameList);

        //
        // 1. get downloaded package names
        //
        List<String> downloadedPkName = new ArrayList<String>();
        // The names of every file the file manager lists are gathered first, so each requested
        // name is checked against this list.
        for (ApkFileProperty afp : apkFileMgr.listFiles()) {
            if (afp != null) {
                downloadedPkName.add(afp.getPackageName());
            }
        }

        //
        // 2. if the package name want to check has downloaded,
        // update its status
        //
        for (String want : packageNameList) {
            if (!TextUtils.isEmpty(want) && downloadedPkName.contains(want)) {
                ALog.d(TAG, "apk exists, package name: " + want);
                // Only DOWNLOAD_COMPLETED is set here, and no updateCurrentStatus call follows,
                // unlike updateDownloadedFilesStatus.
                AppStatusManager.setCurrentStatus(want, AppStatusEnum.DOWNLOAD_COMPLETED);
            }
        }
    }

    private static void logd(String tag, String msg) {
        ALog.d(tag, msg);
    }

    private static void logi(String tag, String msg) {
        ALog.i(tag, msg);
    }
}
