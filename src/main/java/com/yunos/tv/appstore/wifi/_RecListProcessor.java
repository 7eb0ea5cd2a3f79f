/*
 * Serves the reclist request from a static, process-wide cache of recommended apps fetched from
 * the server; _InstallProcessor reads the same cache. A request refreshes the cache when setReload
 * has flagged it, when it is older than ten minutes, or when it is empty. It then returns up to
 * count distinct entries picked at random. A read-write lock guards swapping the list against the
 * random picking.
 */
package com.yunos.tv.appstore.wifi;

import com.yunos.tv.appstore.net.DataTasks;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj.BaseResponse;
import com.yunos.tv.appstore.net.obj.ResponseWrapper;
import com.yunos.tv.appstore.net.obj._WifiRecData;
import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class _RecListProcessor implements IProcessor {

    public static List<AppServerInfo> mRecList = new ArrayList<AppServerInfo>();
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private static final long DATA_EXPIRED = 10 * 60 * 1000l;
    /**
     * Starts at 0 and mReload starts true, so the first request always fetches.
     */
    private static long lastLoadTime = 0;
    private static boolean mReload = true;
    
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    private static Lock mReadLock = lock.readLock();
    private static Lock mWriteLock = lock.writeLock();


    public CommonResponse process(String countString) {
        NanoHTTPD.logd("RecListProcessor.process count-" + countString);
        // Passes 5 as the default to ValueUtil.convertToInt.
        int count = ValueUtil.convertToInt(countString, 5);
        CommonResponse response = new CommonResponse();
        if (needReload()) {
            refreshData();
        }
        // A failed refresh leaves the old list in place. This branch is reached only when no
        // usable list was ever loaded, or the server returned an empty or null list.
        if (mRecList == null || mRecList.size() <= 0) {
            response.success = false;
            response.code = CODE_GET_SERVER_LIST_FAIL;
            response.msg = "获取应用列表失败";
            response.data = "getlist fail";
        } else {
            List<AppServerInfo> resList = getRandomPaged(count);
            if (resList.size() <= 0) {
                response.success = false;
                response.code = CODE_GET_RANDOM_LIST_FAIL;
                response.msg = "获取应用列表失败";
                response.data = "getlist fail";
            } else {
                response.data = resList;
                NanoHTTPD.logd("RecListProcessor.process resulr-" + response);
            }
        }
        return response;
    } 
    
    private static void setReclist(List<AppServerInfo> list) {
        mWriteLock.lock();
        mRecList = list;
        mWriteLock.unlock();
    }

    /**
     * On success it replaces the list and clears the reload state. On failure nothing changes, so
     * the next request retries.
     */
    private boolean refreshData() {
        boolean result = false;
        NanoHTTPD.logd("RecListProcessor.refreshData ");
        DataTasks.WifiRecTask task = new DataTasks.WifiRecTask(null); 
        BaseResponse<ResponseWrapper> br = task.doRequest();
        if (task.success(br)) {
            _WifiRecData resultObj = task.parseResult(br.getData().result);
            setReclist(resultObj.appList);
            NanoHTTPD.logd("RecListProcessor.refreshData " + mRecList);
            lastLoadTime = System.currentTimeMillis();
            mReload = false;
            result = true;
        } 
        return result;
    }
    
    /**
     * An empty or null list forces a fetch on every request until one succeeds with entries.
     */
    private boolean needReload() {
        return mReload 
                || System.currentTimeMillis() - lastLoadTime > DATA_EXPIRED 
                || (mRecList == null || mRecList.size() <= 0);
    }
    
    public static void setReload() {
        mReload = true;
    }
    
    private List<AppServerInfo> getRandomPaged(int count) {
        ArrayList<AppServerInfo> result = new ArrayList<AppServerInfo>();
        mReadLock.lock();
        // a concurrent refresh may have set the list to null since process checked it
        int maxIndex = mRecList == null ? -1 : mRecList.size() - 1;
        // Clamps count to the range 0 through size. Example: 3 cached apps and count 5 return all
        // 3 in random order. Count -2 gives an empty list, and process answers with
        // CODE_GET_RANDOM_LIST_FAIL.
        if (count > maxIndex + 1) {
            count = maxIndex + 1;
        }
        if (count < 0) {
            count = 0;
        }
       
        int i = 0;
        int index;
        HashSet<Integer> tmp = new HashSet<Integer>(count);
        // pick distinct random entries
        while (i < count) {
            index = random.nextInt(maxIndex + 1);
            // A repeated index is retried without advancing i. The loop ends because count never
            // exceeds the number of distinct indices.
            if (!tmp.contains(index)) {
                tmp.add(index);
            } else {
                continue;
            }
            AppServerInfo serverInfo = mRecList.get(index);
            result.add(serverInfo);
            i++;
        }
        tmp.clear();
        mReadLock.unlock();
        NanoHTTPD.logd("RecListProcessor.getRandomPaged " + result);
        return result;
    }
}
