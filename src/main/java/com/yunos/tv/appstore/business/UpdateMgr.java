/*
 * Keeps an in-memory map from package name to the newer version the server offers, filled by a
 * periodic check that posts the installed packages and versions and rebuilds the map from the
 * reply. A separate set marks which of those packages have a download and install in flight.
 * Status changes from AppStatusManager arrive through setAppStatus and either drop a package from
 * the map or put it back to waiting. Each change in the map or the set recomputes per-group wait
 * and updating counts through the registered DataComputer objects, and the results are posted to
 * their listeners.
 */
package com.yunos.tv.appstore.business;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.base.net.NetworkManager;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.AsConfig;
import com.yunos.tv.appstore.business.AppStatusManager.IAppStatusChangeListener;
import com.yunos.tv.appstore.database.AppInfoHolderTable;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr.IDataRequestListener;
import com.yunos.tv.appstore.net.DataTasks.CheckUpdateTask;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj._CheckUpdateData;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.appstore.vo.NativeAppInfo;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理可升级的应用列表<br/>
 * 如果可更新的应用未安装或未升级，除非清除，不会丢失<br/>
 */
public final class UpdateMgr {

	private static final String AS_KEY_AUTO_UPDATE = "app_auto_update";

	private static UpdateMgr instance;

	static {
		if(null == instance) {
			// The instance is created when the class loads, before the static fields below, so
			// getInstance returns the same non-null object to every caller.
			instance = new UpdateMgr();
		}
	}

	/**
	 * One Timer thread shared by the singleton, so checkUpdate runs on that thread and not on the
	 * caller's.
	 */
	private static final Timer timer = new Timer();

	/** 所有应用都是升级列表 */
	public static final DataComputer MANAGE_ALL = new DataComputer() {
		
		// Counts every map entry whatever its type, so the group is done only when the map is
		// empty.
		public boolean isUpdateDone(List<DownloadingAppInfo> appInfos) {
			return appInfos.size() <= 0;
		}

		// Splits the entries by whether DataMgr reports them as updating; for example, three
		// entries with one updating give {2, 1}.
		public int[] getUpdateableCount(List<DownloadingAppInfo> appInfos) {

			int waitCount = 0;
			int updatingCount = 0;
			for (DownloadingAppInfo appInfo : appInfos) {
				boolean isUpdating = DataMgr.getInstance().isUpdating(appInfo.getPkName());
				if (isUpdating) {
					updatingCount++;
				} else {
					waitCount++;
				}
			}

			return new int[] { waitCount, updatingCount };
		}

		// The key is used only in log output; MANAGE_ALL and HOME_ALL produce the same key, while
		// the callback map tells them apart by object identity.
		public String getKey() {
			return "appType-" + thisType();
		}

		// Not part of DataComputer, so it can be called only from inside this anonymous class.
		protected AppTypeEnum thisType() {
			return AppTypeEnum.ALL;
		};
	};

	/** 应用都是升级列表 */
	public static final DataComputer HOME_ALL = new DataComputer() {
		
		public boolean isUpdateDone(List<DownloadingAppInfo> appInfos) {
			return appInfos.size() <= 0;
		}

		public int[] getUpdateableCount(List<DownloadingAppInfo> appInfos) {

			int waitCount = 0;
			int updatingCount = 0;
			for (DownloadingAppInfo appInfo : appInfos) {
				boolean isUpdating = DataMgr.getInstance().isUpdating(appInfo.getPkName());
				if (isUpdating) {
					updatingCount++;
				} else {
					waitCount++;
				}
			}

			return new int[] { waitCount, updatingCount };
		}

		public String getKey() {
			return "appType-" + thisType();
		}

		protected AppTypeEnum thisType() {
			return AppTypeEnum.ALL;
		};
	};

	/** 仅应用列表 */
	public static final DataComputer _APP = new DataComputer() {
		
		// Counts only entries whose type equals APP. Entries built by checkUpdate are typed ALL,
		// so those are not counted here.
		public int[] getUpdateableCount(List<DownloadingAppInfo> appInfos) {

			int waitCount = 0;
			int updatingCount = 0;
			for (DownloadingAppInfo appInfo : appInfos) {
				if (appInfo.getType() == thisType()) {
					boolean isUpdating = DataMgr.getInstance().isUpdating(appInfo.getPkName());
					if (isUpdating) {
						updatingCount++;
					} else {
						waitCount++;
					}
				}
			}

			return new int[] { waitCount, updatingCount };
		}

		// True when no entry has type APP, including when the list is empty.
		public boolean isUpdateDone(List<DownloadingAppInfo> appInfos) {

			for (DownloadingAppInfo appInfo : appInfos) {
				if (appInfo.getType() == thisType()) {
					return false;
				}
			}

			return true;
		}

		public String getKey() {
			return "appType-" + thisType();
		}

		protected AppTypeEnum thisType() {
			return AppTypeEnum.APP;
		};
	};

	/** 仅游戏列表 */
	public static final DataComputer _GAME = new DataComputer() {
		
		// Same counting as _APP, restricted to entries typed GAME.
		public int[] getUpdateableCount(List<DownloadingAppInfo> appInfos) {

			int waitCount = 0;
			int updatingCount = 0;
			for (DownloadingAppInfo appInfo : appInfos) {
				if (appInfo.getType() == thisType()) {
					boolean isUpdating = DataMgr.getInstance().isUpdating(appInfo.getPkName());
					if (isUpdating) {
						updatingCount++;
					} else {
						waitCount++;
					}
				}
			}

			return new int[] { waitCount, updatingCount };
		}

		public boolean isUpdateDone(List<DownloadingAppInfo> appInfos) {

			for (DownloadingAppInfo appInfo : appInfos) {
				if (appInfo.getType() == thisType()) {
					return false;
				}
			}

			return true;
		}

		public String getKey() {
			return "appType-" + thisType();
		}

		protected AppTypeEnum thisType() {
			return AppTypeEnum.GAME;
		};
	};

	/** 教育 */
	public static final DataComputer _EDU = new DataComputer() {
		// Groups entries by the category code literal "46" and not by AppTypeEnum.
		// TextUtils.equals returns false when the code is null, so such entries are never counted
		// here.
		@Override
		public boolean isUpdateDone(List<DownloadingAppInfo> appInfos) {
			for (DownloadingAppInfo appInfo : appInfos) {
				if (TextUtils.equals(appInfo.getCatCode(), "46")) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int[] getUpdateableCount(List<DownloadingAppInfo> appInfos) {
			int waitCount = 0;
			int updatingCount = 0;
			for (DownloadingAppInfo appInfo : appInfos) {
				if (TextUtils.equals(appInfo.getCatCode(), "46")) {
					boolean isUpdating = DataMgr.getInstance().isUpdating(appInfo.getPkName());
					if (isUpdating) {
						updatingCount++;
					} else {
						waitCount++;
					}
				}
			}

			return new int[] { waitCount, updatingCount };
		}

		@Override
		public String getKey() {
			// A fixed key, as this group has no thisType method.
			return "catcode-46";
		}
	};


	/**
	 * Keyed by package name. It is rebuilt on the check-request callback and read by counters and
	 * status handlers, so readers always copy values() before iterating.
	 */
	private ConcurrentHashMap<String, DownloadingAppInfo> mUpdateInfos = new ConcurrentHashMap<String, DownloadingAppInfo>();	//所有待更新应用的信息
	/**
	 * Keyed by DataComputer identity, one listener per computer; registering the same computer
	 * again replaces the earlier listener.
	 */
	private HashMap<DataComputer, IUpdateStatusChangedListener> mCallbacks = new HashMap<UpdateMgr.DataComputer, IUpdateStatusChangedListener>();
	/**
	 * Holds the set of packages whose update has been started and not yet ended by an install,
	 * uninstall, cancel or error status.
	 */
	private UpdateMgr.UpdateStatusMgr mUpdateStatusMgr = new UpdateStatusMgr();

	private UpdateMgr() {
	}

	/**
	 * 返回UpdateMgr实例
	 * @return
	 */
	public static UpdateMgr getInstance() {
		return instance;
	}

	/**
	 * 开始检测应用是否可升级<br/>
	 * 启动5秒后开始检测，4小时检测一次<br/>
	 */
	public void startCheckTask() {

		// First check after 5000 ms, then every 14,400,000 ms (4 hours). A second call adds a
		// second schedule, and overlapping runs are then turned away by the isChecking flag.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkUpdate();
			}
		}, 5000, 4 * 60 * 60 * 1000);
	}

	/**
	 * 新的应用状态变化<br/>
	 * @param status
	 */
	public void setAppStatus(AppStatus status) {
		ALog.d("update", "UpdateMgr.setAppStatus " + status.getPackageName() + " , " + status.getStatus());
		// Handled synchronously on the caller's thread, which may remove or reset the entry and
		// trigger count notifications.
		mAppStatusChangeListener.onStatusChanged(status);
	}

	/**
	 * 是否可自动升级<br/>
	 * <p>第一，check autoupdate is on.</p>
	 * <p>第二，check current hour is within AsConfig.AUTO_UPDATE_TIME.</p>
	 * @return
	 */
	public boolean couldAutoUpdate() {

		// Because autoUpdateEnable returns false, this method returns false, and each
		// !couldAutoUpdate() guard below lets its notification through.
		boolean result = false;
		if (!autoUpdateEnable()) {
			ALog.d("update", "UpdateMgr.couldAutoUpdate autoUpdateEnable return false");
		} else {
			// 判断当前时间是否在自动升级时段内
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Both bounds are exclusive. If the array held {1, 6}, hours 2 to 5 would pass and
			// hours 1 and 6 would not.
			if (hour > AsConfig.AUTO_UPDATE_TIME[0] && hour < AsConfig.AUTO_UPDATE_TIME[1]) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 获取某一组应用中可更新的数量
	 * @param computer
	 * @return
	 */
	public int getCount(DataComputer computer) {

		// Copies the values so the computer iterates a fixed list while the map changes.
		List<DownloadingAppInfo> dataRows = new ArrayList<DownloadingAppInfo>(mUpdateInfos.values());
		// Index 0 of the computer's result is the waiting count, and index 1 is the updating
		// count.
		return computer.getUpdateableCount(dataRows)[0];
	}

	/**
	 * 获取某一组应用中更新中的数量
	 * @param computer
	 * @return
	 */
	public int getUpdatingCount(DataComputer computer) {

		List<DownloadingAppInfo> dataRows = new ArrayList<DownloadingAppInfo>(mUpdateInfos.values());
		return computer.getUpdateableCount(dataRows)[1];
	}

	/**
	 *  注册更新计数变化监听器<br/>
	 * @param computer	数据计算对象，作为KEY
	 * @param l 监听器
	 */
	public void registerCallback(DataComputer computer, IUpdateStatusChangedListener l) {
		mCallbacks.put(computer, l);
	}

	/**
	 * 注销监听接口
	 * @param computer
	 */
	public void unreigsterCallack(DataComputer computer) {

		if (mCallbacks.containsKey(computer)) {
			mCallbacks.remove(computer);
		}
	}

	/**
	 * 判断应用是否有高于指定版本的升级
	 * @param pacakgeName
	 * @param verCode
	 * @return
	 */
	boolean isUpdateable(String pacakgeName, int verCode) {

		// True only when the stored version is strictly higher; a stored 12 against verCode 12
		// returns false.
		if (mUpdateInfos.containsKey(pacakgeName)) {
			return mUpdateInfos.get(pacakgeName).getVersionCode() > verCode;
		}
		return false;
	}

	/**
	 * 判断某一应用是否可升级
	 * @param pacakgeName
	 * @return
	 */
	boolean isUpdateable(String pacakgeName) {
		return mUpdateInfos.containsKey(pacakgeName);
	}

	/**
	 * 判断某一应用是否在升级中
	 * @param packageName
	 * @return
	 */
	boolean isUpdating(String packageName) {

		return mUpdateStatusMgr.isUpdating(packageName);
	}

	/**
	 * 升级指定应用
	 * @param packageName
	 * @param from
	 */
	void update(String packageName, String from) {

		// When offline, only a dialog is shown and no state changes.
		if(!NetworkManager.instance().isNetworkConnected()) {
			ASApplication.getInstance().showNetWorkDialog(false);
		} else {
			DownloadingAppInfo appInfo = mUpdateInfos.get(packageName);
			ALog.d("update", "UpdateMgr.update appInfo=" + appInfo);
			if (null != appInfo) {
				// Starts the download from the stored server data. The from value is passed
				// through unchanged, and the last argument is null.
				OperatorSupporter.downloadAndInstall(packageName, appInfo.getApkUrl(), appInfo.getVersionCode(), appInfo.getVersionName(), appInfo.getName(), appInfo.getIconUrl(),
					appInfo.getSizeString(), appInfo.getMd5(), appInfo.getCatCode(), from, null);
				// The package is marked updating before the notification, so the computed counts
				// move it from waiting to updating.
				mUpdateStatusMgr.setUpdating(packageName, true);
				notifyUpdateCountChanged();
			}
		}
	}

	/**
	 * 升级所有的应用
	 * @param filter
	 * @param from
	 */
	void updateAll(UpdateFilter filter, String from) {

		ALog.d("update", "UpdateMgr.updateAll filter-" + filter);
		if(!NetworkManager.instance().isNetworkConnected()) {
			ASApplication.getInstance().showNetWorkDialog(false);
		} else {
			// The snapshot holds every entry in the map, including ones already marked updating.
			// It is sorted by DownloadingAppInfo's own ordering, so that ordering decides the
			// start order.
			List<DownloadingAppInfo> downloadingAppInfos = getWaitList();
			Collections.sort(downloadingAppInfos);
			for (DownloadingAppInfo appInfo : downloadingAppInfos) {
				// A null filter lets every entry through; otherwise entries the filter rejects are
				// skipped.
				if (null != filter && !filter.filter(appInfo)) {
					// 不满足过滤条件，不能升级
				} else {
					OperatorSupporter.downloadAndInstall(appInfo.getPkName(), appInfo.getApkUrl(), appInfo.getVersionCode(), appInfo.getVersionName(), appInfo.getName(), appInfo.getIconUrl(),
						appInfo.getSizeString(), appInfo.getMd5(), appInfo.getCatCode(), from, null);
					mUpdateStatusMgr.setUpdating(appInfo.getPkName(), true);
				}
			}
			// One notification after the whole loop, not one for each package started.
			notifyUpdateCountChanged();
		}
	}

	/**
	 * 获取所有待升级的应用
	 * @return
	 */
	private static List<DownloadingAppInfo> getWaitList() {
		// Static, so it reaches the map through the singleton field and returns a copy the caller
		// may sort.
		return new ArrayList<DownloadingAppInfo>(instance.mUpdateInfos.values());
	}

	/**
	 * 更新应用状态为可升级
	 * @param pacakgeName
	 */
	private void notifyAppUpdateable(String pacakgeName) {

		// Posts WAIT_UPDATE only when auto update is not allowed. Callers check that the package
		// is still in the map first, since the stored entry is passed straight to AppStatus.
		if (!couldAutoUpdate()) {
			DownloadingAppInfo appInfo = mUpdateInfos.get(pacakgeName);
			AppStatusManager.getInstance().changeAppStatus(new AppStatus(appInfo, AppStatusEnum.WAIT_UPDATE));
			ALog.i("update", "UpdateMgr.notifyAppUpdateable pacakgeName=" + pacakgeName);
		}
	}

	/**
	 * 从待升级列表中移除应用，并通知计数变化<br/>
	 * 注意：不改变应用的状态<br/>
	 * @param packageName
	 */
	private void removeUpdateable(String packageName) {

		ALog.d("update", "UpdateMgr.removeUpdateable pacakgeName=" + packageName);
		// Only the map entry and the updating flag are removed; the app's status is left to
		// whoever reported the change.
		if (mUpdateInfos.containsKey(packageName)) {
			mUpdateInfos.remove(packageName);
		}

		// Runs even when the package was not in the map, so a stale updating flag is also cleared.
		mUpdateStatusMgr.setUpdating(packageName, false);
		notifyUpdateCountChanged();
	}

	/**
	 * 重置应用状态为可更新<br/>
	 * @param pacakgeName
	 */
	private void resetUpdateable(String pacakgeName) {

		ALog.d("update", "UpdateMgr.resetUpdateable pacakgeName=" + pacakgeName);
		// Does nothing for packages no longer in the map. Otherwise it clears the updating flag
		// and announces WAIT_UPDATE again along with the new counts.
		if (isUpdateable(pacakgeName)) {
			if (isUpdating(pacakgeName)) {
				mUpdateStatusMgr.setUpdating(pacakgeName, false);
			}
			notifyAppUpdateable(pacakgeName);
			notifyUpdateCountChanged();
		}
	}

	/**
	 * 后台自动升级开关<br/>
	 * 关闭：false，默认关闭<br/>
	 * @return
	 */
	private boolean autoUpdateEnable() {

		return false;
	}

	/**
	 * The lock guards isChecking, which lets only one check request be outstanding. It is cleared
	 * when there is nothing to send or when the request's callback runs.
	 */
	private Object checkingLock = new Object();
	private boolean isChecking = false;

	/**
	 * 查询是否有可更新的应用<br/>
	 * 本地的应用列表发给服务器端<br/>
	 * 查询成功后，发送消息通知UI刷新升级应用列表<br/>
	 */
	private void checkUpdate() {

		ALog.d("update", "UpdateInfoManager.checkUpdate  isChecking = " + isChecking);
		synchronized (checkingLock) {
			if (isChecking) {
				return;
			}
			isChecking = true;
		}

		// Null means no installed apps were found, so no request is sent and the flag is released
		// at once.
		String params = getAppInfoWaitCheck();
		if (null == params) {
			synchronized (checkingLock) {
				isChecking = false;
			}
		} else {
			CheckUpdateTask task = new CheckUpdateTask(params, new IDataRequestListener<_CheckUpdateData>() {
				public boolean onRequestDone(boolean result, _CheckUpdateData data, AppstoreException e) {

					if (result) {
						// Done before the new list is applied. Entries still marked updating
						// survive the clear, and put below replaces them if the server lists them
						// again.
						clearAllUpdateInfo();
						// On a successful request with a missing list, the map stays cleared and
						// no WAIT_UPDATE statuses are posted.
						if (null == data || null == data.appList) {
							ALog.y("(update app result is wrong");
						} else {
							List<AppServerInfo> resultList = data.appList;
							ALog.d("update", "got updateable list : count " + resultList.size());
							// 这里升级信息并不包含应用类型，全部标识为AppTypeEnum.ALL，如果UI需要判断，另外处理
							for(AppServerInfo info : resultList) {
								Log.i("update", " app can update " + info.getAppName() + "," + info.packageName + "," + info.verNumber + "," + info.appVersion + ","+ info.appSize);
								DownloadingAppInfo appInfo = new DownloadingAppInfo(info.packageName);
								appInfo.setType(AppTypeEnum.ALL);
								// When the app is installed, its install time, version name and
								// size fill the entry; the server's version name and size are used
								// only when it is not installed.
								NativeAppInfo installInfo = AppInfoManager.getInstance().getInstalledApp(info.packageName);
								if (null != installInfo) {
									appInfo.setRequestTime(installInfo.getInstallTime());
									appInfo.setVersionName(installInfo.getVersionName());
									appInfo.setSizeString(installInfo.getSizeString());
								} else {
									appInfo.setVersionName(info.appVersion);
									appInfo.setSizeString(info.appSize);
								}
								appInfo.setApkUrl(info.apkUrl);
								appInfo.setIconUrl(info.appIcon);
								appInfo.setId(info.appId);
								appInfo.setName(info.appName);
								appInfo.setVersionCode(info.verNumber);
								appInfo.setStatus(AppStatusEnum.WAIT_UPDATE);

								// A newer reply for the same package replaces the older entry.
								mUpdateInfos .put(info.packageName, appInfo);
								// 保存升级应用的图标到数据库
								AppInfoHolderTable.replace(info.packageName, info.appName, "", "", "", info.appIcon, AppTypeEnum.ALL, null, null);
							}

							// 通知UI数据变化
							// 如果满足后台自动升级，不用通知UI更新
							if (!couldAutoUpdate()) {
								// Sends WAIT_UPDATE for every entry once the whole list is stored,
								// then the counts.
								notifyUpdateinfoChanged();
							}
						}
					}
					// 通知任务执行完毕
					synchronized (checkingLock) {
						isChecking = false;
					}

					return true;
				}
			});
			// The request runs through InnerDataMgr, and onRequestDone above handles the reply.
			InnerDataMgr.getInstance().postTask(task);
		}
	}

	/**
	 * 获取apk要检查的应用的信息
	 * @return
	 *
	 */
	private String getAppInfoWaitCheck() {

		// Builds "package:versionCode," for each installed app, keeping the trailing comma; two
		// apps give "a.b:3,c.d:10,".
		StringBuffer buffer = new StringBuffer();
		Collection<NativeAppInfo> infoList = AppInfoManager.getInstance().getInstalledApps();
		if(null == infoList || infoList.size() == 0) {
			return null;
		}

		for (NativeAppInfo info : infoList) {
			buffer.append(info.getPkName()).append(":").append(String.valueOf(info.getVersionCode())).append(",");
		}

		ALog.d("update", "UpdateInfoManager.getAppInfoWaitCheck  params = " + buffer.toString());
		return buffer.toString();
	}

	/**
	 * 通知controller重新拉取新升级应用列表
	 */
	private void notifyUpdateinfoChanged() {

		if (!couldAutoUpdate()) {
			// Works on a copy, so the map may change while statuses are posted.
			List<DownloadingAppInfo> dataRows = new ArrayList<DownloadingAppInfo>(mUpdateInfos.values());

			for (DownloadingAppInfo appInfo : dataRows) {
				// 通知Controller更新状态
				AppStatusManager.getInstance().changeAppStatus(new AppStatus(appInfo, AppStatusEnum.WAIT_UPDATE));
				ALog.i("update", "UpdateInfoManager.notifyCanUpdateAndCount , " + appInfo.getName() + " have new version :" + appInfo.getVersionCode());
			}

			notifyUpdateCountChanged();

			Log.i("update", "UpdateInfoManager.notifyCanUpdateAndCount  count = " + dataRows.size());
		}
	}

	/**
	 * 通知升级应用计数变化，发送消息到各主页
	 */
	private void notifyUpdateCountChanged() {
		ALog.d("update", "UpdateMgr  -- UpdateStatusMgr.notifyUpdateCountChanged");
		if (!couldAutoUpdate()) {
			// Iterates a copy of the entries, and the counts are taken on this thread from a
			// single snapshot of the map.
			Object[] callbackObjs = mCallbacks.entrySet().toArray();
			List<DownloadingAppInfo> tmpList = new ArrayList<DownloadingAppInfo>(mUpdateInfos.values());
			for (Object obj : callbackObjs) {
				@SuppressWarnings("unchecked")
				final Map.Entry<DataComputer, IUpdateStatusChangedListener> entry = (Map.Entry<DataComputer, IUpdateStatusChangedListener>) obj;

				// Computed before posting, so each listener receives the values of this moment
				// even if the map changes before its Runnable runs.
				final int[] counts = entry.getKey().getUpdateableCount(tmpList);
				final boolean updateDone = entry.getKey().isUpdateDone(tmpList);
				ALog.i("update", entry.getKey().getKey() + ":  waitCount-" + counts[0] + " , updatingCount-" + counts[1] + " ,updateDone-" + updateDone);
				// Listener calls are deferred through AppStatusManager.post, not made directly.
				AppStatusManager.getInstance().post(new Runnable() {
					public void run() {
						entry.getValue().onCountChanged(counts[0], counts[1]);
						// onUpdateDone follows onCountChanged and is sent on every notification
						// while the group is empty, not just once.
						if (updateDone) {
							entry.getValue().onUpdateDone();
						}
					}
				});
			}
		}
	}

	/**
	 * app 状态发生变化的监听器
	 */
	private IAppStatusChangeListener mAppStatusChangeListener = new IAppStatusChangeListener() {

		
		public void onStatusChanged(final AppStatus info) {

			String packageName = info.getPackageName();
			// Only packages with a pending update matter; changes for any other package are
			// ignored.
			if (!StringUtil.isBlank(packageName) && mUpdateInfos.containsKey(packageName)) {
				DownloadingAppInfo waitAppInfo = mUpdateInfos.get(packageName);
				switch (info.getStatus()) {
				case INSTALLED:							//已安装
					InstalledAppInfo appinfo = (InstalledAppInfo) info.getAppInfo();
					// If the installed version is still below the pending one, the entry stays and
					// returns to waiting. For example, installed 5 against pending 7 resets, while
					// installed 7 removes.
					if (null != appinfo && null != waitAppInfo && appinfo.getVersionCode() < waitAppInfo.getVersionCode()) {
						resetUpdateable(packageName);
					} else {
						removeUpdateable(packageName);
					}
					break;
				case UNINSTALL_SUCCEED:	// 卸载成功
					removeUpdateable(packageName);
					break;
				// Cancelled or failed updates stay in the map and go back to waiting.
				case UPDATE_CANCEL:			//升级取消
				case DOWNLOAD_CANCEL: 	//下载取消
				case DOWNLOAD_ERROR: 		//下载出错
					resetUpdateable(packageName);
					break;
				// A finished download also puts the package back to waiting, with the updating
				// flag cleared.
				case DOWNLOAD_COMPLETED_UPDATEABLE: 	//下载完成，更新
					resetUpdateable(packageName);
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * 统计待升级与升级中数量、判断更新是否结束的钩子
	 */
	public interface DataComputer {
		/**
		 * Returns a two-element array {waiting, updating}; getCount, getUpdatingCount and
		 * notifyUpdateCountChanged read indexes 0 and 1.
		 */
		public int[] getUpdateableCount(List<DownloadingAppInfo> appInfos);

		public boolean isUpdateDone(List<DownloadingAppInfo> appInfos);

		/** 统计项的唯一KEY */
		public String getKey();
	}

	/**
	 * 更新状态变化监听器
	 */
	public interface IUpdateStatusChangedListener {
		/**
		 * 可升级个数变化
		 * @param waitCount 待升级个数
		 * @param updatingCount 升级中个数
		 */
		public void onCountChanged(int waitCount, int updatingCount);

		/**
		 * 更新结束
		 */
		public void onUpdateDone();
	}

	/**
	 * 更新过滤器
	 */
	public interface UpdateFilter {

		/**
		 * 过滤，是否可升级
		 * @return true 通过 false 不通过
		 */
		public boolean filter(DownloadingAppInfo appInfo);

		/** 过滤器唯一KEY */
		public String getKey();
	}

	/**
	 * 升级状态管理器
	 */
	private class UpdateStatusMgr {
		
		/**
		 * Only package names are kept; the app data stays in mUpdateInfos.
		 */
		private HashSet<String> mDownloadingApps = new HashSet<String>(); // 正在更新的应用列表

		/**
		 * 设置应用是否正在更新
		 * @param packageName
		 * @param isUpdating
		 */
		synchronized void setUpdating(String packageName, boolean isUpdating) {
			ALog.d("update", "UpdateMgr  -- UpdateStatusMgr setUpdating   packageName=" + packageName + " ,isUpdating=" + isUpdating);
			// Blank names are ignored, and duplicate adds or missing removes have no effect.
			if (StringUtil.isBlank(packageName)) {
				return;
			}

			if (isUpdating) {
				if (!mDownloadingApps.contains(packageName)) {
					mDownloadingApps.add(packageName);
				}
			} else {
				if (mDownloadingApps.contains(packageName)) {
					mDownloadingApps.remove(packageName);
				}
			}
		}

		/**
		 * 判断应用是否在更新中
		 * @param packageName
		 * @return
		 */
		boolean isUpdating(String packageName) {

			// A blank name is never reported as updating.
			if (StringUtil.isBlank(packageName)) {
				return false;
			}

			return mDownloadingApps.contains(packageName);
		}
	}

	int lastAppCount = 0, lastGameCount = 0;

	/**
	 * 清除所有未在升级中的更新信息
	 */
	private void clearAllUpdateInfo() {

		// Iterates a copy of the keys while removing from the map. Each removed package's status
		// is restored to INSTALLED if it is installed, otherwise UNKNOWN; updating entries are
		// kept.
		Set<String> keySets = new HashSet<String>(mUpdateInfos.keySet());
		for (String packageName : keySets) {
			if(!isUpdating(packageName)) {
				InstalledAppInfo appInfo = AppInfoManager.getInstance().getInstalledAppInfo(packageName);
				if(null != appInfo) {
					appInfo.setStatus(AppStatusEnum.INSTALLED);
					AppStatusManager.getInstance().changeAppStatus(new AppStatus(appInfo, AppStatusEnum.INSTALLED));
				} else {
					AppStatusManager.getInstance().changeAppStatus(new AppStatus(packageName, AppStatusEnum.UNKNOWN));
				}
				mUpdateInfos.remove(packageName);
			}
		}

		// Called after the clear so listeners see the reduced counts even if the reply then adds
		// nothing.
		notifyUpdateCountChanged();
	}
}
