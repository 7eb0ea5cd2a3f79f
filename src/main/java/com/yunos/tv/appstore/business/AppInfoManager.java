/*
 * Singleton cache of installed packages: dataMap holds launchable non-system apps by package name,
 * and systemAppSet holds the names of system packages, both guarded by dataLock. init fills them
 * on the InnerDataMgr task thread, so until that task runs, lookups see empty data and isSystem
 * returns false. appInstalled and appUninstalled keep dataMap current as packages change. The
 * getInstalled*Infos methods join the cached native data with rows stored in AppInfoHolderTable.
 */
package com.yunos.tv.appstore.business;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.business.util.NativeAppInfoUtil;
import com.yunos.tv.appstore.database.AppInfoHolderTable;
import com.yunos.tv.appstore.util.BeanUtil;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.appstore.vo.NativeAppInfo;
import com.yunos.tv.as.database.DataRow;
import com.yunos.tv.as.lib.ALog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class AppInfoManager
{

    private static AppInfoManager sInstance = new AppInfoManager();
    private Map<String, NativeAppInfo> dataMap = new HashMap<String, NativeAppInfo>();
    private Set<String> systemAppSet = new HashSet<String>();
    private ReentrantLock dataLock = new ReentrantLock();

    private AppInfoManager()
    {

    }

    public static AppInfoManager getInstance()
    {
        return sInstance;
    }

    /**
     * Scans the installed packages once on the task thread, holding the lock for the whole scan,
     * so concurrent lookups wait for the scan to end instead of seeing a half-filled map. System
     * packages go only to systemAppSet, and this app's own package is dropped. Other packages are
     * cached only when they have a launch intent.
     */
    void init()
    {

        InnerDataMgr.getInstance().postTask(new Runnable() {

            @Override
            public void run()
            {

                final long startTime = System.currentTimeMillis();
                long step1 = 0L;
                long step2;

                final PackageManager pm = ASApplication.getInstance()
                        .getPackageManager();
                step2 = System.currentTimeMillis();
                dataLock.lock();

                try
                {

                    List<PackageInfo> dataList = NativeAppInfoUtil
                            .getInstalledList();

                    for (PackageInfo packageInfo : dataList)
                    {

                        NativeAppInfo nativeAppInfo = NativeAppInfoUtil
                                .parsePackageInfo(packageInfo);

                        if (nativeAppInfo.isSystem())
                        {
                            systemAppSet.add(nativeAppInfo.getPkName());
                            continue;
                        }

                        if (nativeAppInfo.getPkName().equals(
                                ASApplication.getInstance().getPackageName()))
                        {
                            continue;
                        }

                        if (pm.getLaunchIntentForPackage(nativeAppInfo
                                .getPkName()) != null)
                        {
                            dataMap.put(nativeAppInfo.getPkName(),
                                    nativeAppInfo);
                        }
                        step1 = System.currentTimeMillis();
                    }

                }
                finally
                {
                    dataLock.unlock();
                }
                ALog.d("speed", "AppInfoManager.init spend(ms):  " + (System.currentTimeMillis() - step2)
                		+ " | init default :"+(System.currentTimeMillis() - step1)
                		+ " | total: "+(System.currentTimeMillis()-startTime));
                ALog.d("status", " init data OK !   installed app count = " + dataMap.size());
            }
        });

    }

    /**
     * Returns a copy made under the lock; the NativeAppInfo objects are shared with the cache.
     */
    public Collection<NativeAppInfo> getInstalledApps()
    {
        dataLock.lock();

        try
        {
            return new ArrayList<NativeAppInfo>(dataMap.values());
        }
        finally
        {
            dataLock.unlock();
        }
    }

    /**
     * Builds one record per cached app, games included, from the stored row when the table has
     * one; otherwise it uses a minimal record with the native name. Native fields then overwrite
     * the stored ones, and every status is INSTALLED, with no update check. When
     * parseDatabaseDataRow returns null, the app is left out.
     */
    public List<InstalledAppInfo> getInstalledAllInfos(){
    	List<InstalledAppInfo> resultList = new ArrayList<InstalledAppInfo>();
    	Collection<NativeAppInfo> nativeApps = AppInfoManager.getInstance().getInstalledApps();
    	HashMap<String, DataRow> storeAppInfo = getStoredAppInfo();
    	InstalledAppInfo info = null ;
    	DataRow row = null ;
    	for(NativeAppInfo nativeApp : nativeApps) {
    		String packageName = nativeApp.getPkName() ;
    		row = storeAppInfo.get(packageName) ;
    		if(row != null) {
    			info = BeanUtil.parseDatabaseDataRow(row) ;
    		}else{
    			info = new InstalledAppInfo(packageName);
    			info.setName(nativeApp.getName());
    		}
    		if(info != null){
    			info.setInstallTime(nativeApp.getInstallTime());
    			info.setSizeString(nativeApp.getSizeString());
    			info.setSystem(nativeApp.isSystem());
    			info.setVersionCode(nativeApp.getVersionCode());
    			info.setVersionName(nativeApp.getVersionName());
    			info.setStatus(AppStatusEnum.INSTALLED);
    			resultList.add(info) ;
    		}
    	}
    	return resultList ;
    }


    /**
     * Works like getInstalledAllInfos but skips apps whose stored row has the game type, and marks
     * an app WAIT_UPDATE when UpdateMgr reports an update for it. An app with no stored row is
     * kept, because there is no type to check.
     */
    public List<InstalledAppInfo> getInstalledAppInfos()
    {

        List<InstalledAppInfo> resultList = new ArrayList<InstalledAppInfo>();
        Collection<NativeAppInfo> nativeApps = AppInfoManager.getInstance()
                .getInstalledApps();

        HashMap<String, DataRow> storeAppInfo = getStoredAppInfo();

        InstalledAppInfo info = null;

        DataRow row = null;

        for(NativeAppInfo nativeApp : nativeApps)
        {

            String packageName = nativeApp.getPkName();

            row = storeAppInfo.get(packageName);

            if (row == null)
            {
                info = new InstalledAppInfo(packageName);
                info.setName(nativeApp.getName());
            }
            else
            {
                if (row.getIntValue("appType") == AppTypeEnum.GAME.getCode())
                {
                    continue;
                }
                info = BeanUtil.parseDatabaseDataRow(row);
            }


            if (info != null)
            {
                info.setInstallTime(nativeApp.getInstallTime());
                info.setSizeString(nativeApp.getSizeString());
                info.setSystem(nativeApp.isSystem());
                info.setVersionCode(nativeApp.getVersionCode());
                info.setVersionName(nativeApp.getVersionName());
                info.setStatus(UpdateMgr.getInstance()
                        .isUpdateable(packageName) ? AppStatusEnum.WAIT_UPDATE
                        : AppStatusEnum.INSTALLED);

                resultList.add(info);
            }

        }

        return resultList;
    }

    /**
     * Returns the stored game rows for packages currently in the cache, with status from UpdateMgr
     * and install time and size from the cache; unlike the other lists, it keeps the stored
     * version fields.
     */
    public List<InstalledAppInfo> getInstalledGameInfos()
    {

        List<InstalledAppInfo> resultList = new ArrayList<InstalledAppInfo>();

        Set<String> packages = getInstalledAppSet();

        List<DataRow> tmpList = AppInfoHolderTable.getRecord(packages,
                AppTypeEnum.GAME, null);

        InstalledAppInfo info = null;

        NativeAppInfo appInfo = null;

        for (DataRow dataRow : tmpList)
        {
            info = BeanUtil.parseDatabaseDataRow(dataRow);
            if (info != null)
            {
                info.setStatus(UpdateMgr.getInstance().isUpdateable(
                        info.getPkName()) ? AppStatusEnum.WAIT_UPDATE
                        : AppStatusEnum.INSTALLED);

                appInfo = getInstalledApp(info.getPkName());

                info.setInstallTime(appInfo.getInstallTime());
                info.setSizeString(appInfo.getSizeString());

                resultList.add(info);

            }

        }

        return resultList;
    }

    /**
     * Loads every stored row into a map keyed by the packagename column; if two rows share a
     * package, the later one replaces the earlier.
     */
    public static HashMap<String, DataRow> getStoredAppInfo()
    {
        HashMap<String, DataRow> sAppInfoMap = new HashMap<String, DataRow>();
        List<DataRow> tmpList = AppInfoHolderTable.getRecord();
        for (DataRow dataRow : tmpList)
        {
            sAppInfoMap.put(dataRow.getStringValue("packagename"), dataRow);
        }
        return sAppInfoMap;
    }

    /**
     * Returns null when the package is not cached.
     */
    public NativeAppInfo getInstalledApp(String packageName)
    {
        dataLock.lock();

        try
        {
            return dataMap.get(packageName);
        }
        finally
        {
            dataLock.unlock();
        }
    }

    /**
     * Single-package lookup: returns null when the package is not cached; otherwise it returns the
     * stored row or a minimal record, completed with native fields. These include the numeric
     * size, which the list methods do not set. Status is INSTALLED, with no update check.
     */
    public InstalledAppInfo getInstalledAppInfo(String packageName)
    {

        NativeAppInfo nativeAppInfo = getInstalledApp(packageName);

        if (nativeAppInfo == null)
        {
            return null;
        }

        InstalledAppInfo result;

        DataRow row = AppInfoHolderTable.getRecord(packageName);

        result = BeanUtil.parseDatabaseDataRow(row);

        if (result == null)
        {

            result = new InstalledAppInfo(packageName);

            result.setName(nativeAppInfo.getName());
        }

        result.setInstallTime(nativeAppInfo.getInstallTime());
        result.setVersionCode(nativeAppInfo.getVersionCode());
        result.setVersionName(nativeAppInfo.getVersionName());
        result.setSize(nativeAppInfo.getSize());
        result.setSizeString(nativeAppInfo.getSizeString());
        result.setSystem(nativeAppInfo.isSystem());
        result.setStatus(AppStatusEnum.INSTALLED);

        return result;
    }

    /**
     * Returns a copy of the cached package names, so callers can keep it after the lock is
     * released.
     */
    public Set<String> getInstalledAppSet()
    {
        dataLock.lock();

        try
        {
            return new HashSet<String>(dataMap.keySet());
        }
        finally
        {
            dataLock.unlock();
        }
    }

    /**
     * True for cached apps and for system packages; an installed non-system package without a
     * launch intent gives false.
     */
    public static boolean isInstalled(String packageName)
    {
        return sInstance.getInstalledAppSet().contains(packageName)
                || AppInfoManager.isSystem(packageName);
    }

    /**
     * Called when a package appears: reads its info from the system and caches it only when it has
     * a launch intent; otherwise it returns null even though the package exists. Unlike init, it
     * does not check the system flag or update systemAppSet.
     */
    public static NativeAppInfo appInstalled(final String packageName)
    {

        NativeAppInfo appInfo = NativeAppInfoUtil
                .getInstalledAppInfo(packageName);

        if (appInfo == null)
            return null;

        sInstance.dataLock.lock();

        try
        {
            PackageManager packageManager = ASApplication.getInstance()
                    .getPackageManager();
            Intent launchIntent = packageManager
                    .getLaunchIntentForPackage(packageName);
            if (launchIntent != null)
            {
                sInstance.dataMap.put(appInfo.getPkName(), appInfo);
            }
            else
            {
                appInfo = null;
            }
        }
        finally
        {
            sInstance.dataLock.unlock();
        }

        return appInfo;
    }

    /**
     * Called when a package goes away. If the system still reports the package, its info is
     * returned and the cache is left alone. Only when the package is gone is it dropped from the
     * cache and its downloaded file deleted on the task thread, and the result is then null.
     */
    public static NativeAppInfo appUninstalled(final String packageName)
    {

        NativeAppInfo appInfo = NativeAppInfoUtil
                .getInstalledAppInfo(packageName);

        if (appInfo == null)
        {
            sInstance.dataLock.lock();
            try
            {
                sInstance.dataMap.remove(packageName);
            }
            finally
            {
                sInstance.dataLock.unlock();
            }

            InnerDataMgr.getInstance().postTask(new Runnable() {
                @Override
                public void run()
                {
                    DownloadHelper.deleteDownloadedFile(packageName);
                }
            });

        }

        return appInfo;
    }

    /**
     * Reads systemAppSet under the lock; the result is false for every package until init's task
     * has run.
     */
    public static boolean isSystem(String packageName)
    {
        sInstance.dataLock.lock();
        try
        {
            return sInstance.systemAppSet.contains(packageName);
        }
        finally
        {
            sInstance.dataLock.unlock();
        }
    }
}
