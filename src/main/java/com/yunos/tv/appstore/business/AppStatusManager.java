/*
 * Tracks each package's last known app status and tells registered listeners when it changes. One
 * instance is bound to the main Looper. changeAppStatus writes the status cache, notifies
 * UpdateMgr at once, and posts a message so that listeners run on the main thread.
 * getCurrentStatus fills the cache lazily from install and update state, and setCurrentStatus
 * writes to it only while the entry is still unsettled. Requests for the lack-of-space dialog also
 * go through the Handler, so the dialog is shown on the main thread whichever thread asks for it.
 */
package com.yunos.tv.appstore.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.yunos.tv.app.widget.Dialog.TvAlertDialog;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.FileUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 状态管理
 * 
 * 负责状态变更的通知
 *
 */
public class AppStatusManager extends Handler {
    private final static String TAG = "AppStatusManager";

    /**
     * The instance is created at class load on the main Looper, so handleMessage always runs on
     * the main thread, whatever thread sends.
     */
    private static AppStatusManager instance = new AppStatusManager(Looper.getMainLooper());

    /**
     * 状态监听接口
     */
    public interface IAppStatusChangeListener {
        public abstract void onStatusChanged(AppStatus appStatus);
    }

    /**
     * This caches the last known status by package name. Entries are added by getCurrentStatus,
     * setCurrentStatus and changeAppStatus, and no method here removes them. ConcurrentHashMap
     * rejects null keys and values.
     */
    private ConcurrentHashMap<String, AppStatusEnum> appStatusMap = new ConcurrentHashMap<String, AppStatusEnum>();

    private List<IAppStatusChangeListener> mStatusListenerList = new LinkedList<IAppStatusChangeListener>();

    private static final int MSG_CHANGESTATUS = 1;
    private static final int MSG_DIALOG_LACKSPACE = 2;
    // 升级状态改变
    private static final int MSG_UPDATEABLE_CHANGED = 4;
    // 更新完成
    private static final int MSG_UPDATE_DONE = 5;

    private AppStatusManager(Looper looper) {
        super(looper);
    }

    public static AppStatusManager getInstance() {
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_CHANGESTATUS:
            onAppStatusChanged((AppStatus) msg.obj);
            break;
        case MSG_DIALOG_LACKSPACE:
            // If no activity context is available, the message is dropped and no dialog appears.
            Context context = ASApplication.getInstance().getActivityContext();
            if (context != null) {
            	getLackDialog(context, (MSGVO) msg.obj).show();
            }
            break;
        default:

        }

    }

    /** 这里获取的状态是程序自身的，为了维护界面的正常，而不是实时最新的 */
    public static AppStatusEnum getCurrentStatus(String pkName) {
        // The result is UNKNOWN for a null name, or for a package that is neither cached nor
        // installed. Such packages are not cached, so they are checked again on the next call.
        AppStatusEnum statusEnum = AppStatusEnum.UNKNOWN;
        if (pkName != null) {
            // A cached value wins even if the install state has changed since it was stored.
            if (instance.appStatusMap.containsKey(pkName)) {
                statusEnum = instance.appStatusMap.get(pkName);
            } else {
                if (AppInfoManager.isInstalled(pkName)) {
                    if (UpdateMgr.getInstance().isUpdateable(pkName)) {
                        statusEnum = AppStatusEnum.WAIT_UPDATE;
                    } else {
                        statusEnum = AppStatusEnum.INSTALLED;
                    }

                    // Only installed packages are cached here. For example, an installed package
                    // with an update available is stored as WAIT_UPDATE.
                    instance.appStatusMap.put(pkName, statusEnum);
                }
            }
        }

        logd(" getCurrentStatus , pkName = " + pkName + " , statusEnum = " + statusEnum);

        return statusEnum;
    }

    /**
     * 设置当前状态
     * 
     * @param pkName
     * @param status
     */
    public static void setCurrentStatus(String pkName, AppStatusEnum status) {
        if (TextUtils.isEmpty(pkName) || status == null) {
            return;
        }

        // getCurrentStatus may itself cache INSTALLED or WAIT_UPDATE, so this call never
        // overwrites an installed package. Example: a package that is not installed and has no
        // entry reads as UNKNOWN, and the new status is stored.
        final AppStatusEnum curStatus = getCurrentStatus(pkName);
        ALog.d(TAG, "package: " + pkName + " current status: " + curStatus);
        if (curStatus == null || curStatus == AppStatusEnum.UNKNOWN
                || curStatus == AppStatusEnum.DOWNLOAD_COMPLETED) {
            ALog.d(TAG, "set package: " + pkName + " from: " + curStatus + " to be: " + status);
            // The cache is written directly, without notifying listeners or UpdateMgr, unlike
            // changeAppStatus.
            instance.appStatusMap.put(pkName, status);
        }
    }

    public static void updateCurrentStatus() {
        // Each DOWNLOAD_COMPLETED entry is demoted to UNKNOWN, and each DOWNLOAD_COMPLETED_TMP
        // entry is promoted to DOWNLOAD_COMPLETED. Both go through changeAppStatus, so listeners
        // are notified. ConcurrentHashMap allows these writes while the loop iterates.
        for (Map.Entry<String, AppStatusEnum> entry : instance.appStatusMap.entrySet()) {
            if (entry.getValue() == AppStatusEnum.DOWNLOAD_COMPLETED) {
                instance.changeAppStatus(new AppStatus(entry.getKey(), AppStatusEnum.UNKNOWN));
            } else if (entry.getValue() == AppStatusEnum.DOWNLOAD_COMPLETED_TMP) {
                instance.changeAppStatus(new AppStatus(entry.getKey(), AppStatusEnum.DOWNLOAD_COMPLETED));
            }
        }
    }

    public static int getProgress(String packageName) {

        AppStatusEnum statusEnum = AppStatusManager.getCurrentStatus(packageName);

        // Active or paused downloads report DownloadHelper's progress, and completed states report
        // 100. Every other state returns -1, including DOWNLOAD_WAIT, DOWNLOAD_START and UNKNOWN.
        if (statusEnum == AppStatusEnum.DOWNLOAD_PROGRESS || statusEnum == AppStatusEnum.DOWNLOAD_PAUSED) {
            return DownloadHelper.getProgress(packageName);
        } else if (statusEnum == AppStatusEnum.DOWNLOAD_COMPLETED
                || statusEnum == AppStatusEnum.DOWNLOAD_COMPLETED_UPDATEABLE) {
            return 100;
        }

        return -1;
    }

    public void changeAppStatus(AppStatus appStatus) {
        // The cache is updated on the caller's thread before the message is posted, so
        // getCurrentStatus already returns the new value before the listeners run.
        appStatusMap.put(appStatus.getPackageName(), appStatus.getStatus());
        logi(" ============ changeAppStatus =============== , packageName = " + appStatus.getPackageName()
                + " , statusEnum = " + appStatus.getStatus());

        Message message = this.obtainMessage(MSG_CHANGESTATUS, appStatus);
        sendMessage(message);

        // UpdateMgr is told immediately on the calling thread, while the listeners run later on
        // the main thread.
        UpdateMgr.getInstance().setAppStatus(appStatus);
    }

    private static class MSGVO {
        public MSGVO(String packageName, long capacity, String appName) {
            this.capacity = capacity;
            this.packageName = packageName;
            this.appName = appName;
        }

        public long capacity;
        public String packageName;
        public String appName;
    }

    public void showLackSpaceDialog(String packageName, String appName, long capacity) {
        logi("showLackSpaceDialog packageName capacity - " + capacity + " , idle " + FileUtil.getDataIdleSapce());
        // The value becomes the shortfall (required minus free), with 1024 as the minimum.
        // Example: 5000 required with 3000 free gives 2000, and with 4500 free the 500 is raised
        // to 1024.
        capacity = Math.max(1024, capacity - FileUtil.getDataIdleSapce());
        Message msgMessage = this.obtainMessage(MSG_DIALOG_LACKSPACE);
        MSGVO vo = new MSGVO(packageName, capacity, appName);
        msgMessage.obj = vo;
        sendMessage(msgMessage);
    }

    private void onAppStatusChanged(AppStatus appStatus) {
    	ALog.d("status", "onAppStatusChanged " + appStatus.getPackageName() + "," + appStatus.getStatus());
    	// The listeners are copied to an array first, so a listener may register or unregister
    	// during its callback without breaking the loop.
    	Object[] ls = mStatusListenerList.toArray();
        for (Object listener : ls) {
            ((IAppStatusChangeListener) listener).onStatusChanged(appStatus);
        }
    }

    /**
     * 功能:显示空间不足对话框
     *
     */
    private TvAlertDialog getLackDialog(Context context, MSGVO vo) {

        TvAlertDialog dialog = new TvAlertDialog.Builder(context).setTitle("空间不足")
				.setMessage(ResUtil.getString(R.string.install_lack_of_space))
				.setNegativeButton(R.string.iknown, null)
				.create();

        dialog.setFrostedGlass(false);
        return dialog;
    }

    /**
     * Duplicates are allowed, and a listener registered twice is called twice. unRegisterListener
     * removes only its first occurrence.
     */
    public void registerListener(IAppStatusChangeListener l) {
        mStatusListenerList.add(l);
    }

    public void unRegisterListener(IAppStatusChangeListener l) {
        if (mStatusListenerList.contains(l)) {
            mStatusListenerList.remove(l);
        }
    }

    private static void logd(String msg) {
        ALog.d("status", msg);
    }

    private static void logi(String msg) {
        ALog.i("status", msg);
    }

}
