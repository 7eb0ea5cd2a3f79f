/*
 * Manual checks for DataMgr: each private method sends one kind of request with fixed arguments
 * and logs the success flag, result and error under the tag datatest-t. The requests go through
 * the DataMgr singleton, so they share its single-threaded pool and run in the order they are
 * issued.
 */
package com.yunos.tv.appstore.net;

import android.util.Log;

import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.net.obj._CatListData;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.net.obj._SearchData;
import com.yunos.tv.appstore.net.obj._SelfUpdateData;
import com.yunos.tv.appstore.net.obj._TopListData;
import com.yunos.tv.appstore.net.obj._TypedData;
import com.yunos.tv.appstore.net.obj._WifiRecData;

public class DataTest {

    /**
     * Starts a new thread whose run() body is empty.
     */
    public static void test() {
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    private static void testDetail() {
        // Passes a null appId, so the lookup is given only the package name.
        DataMgr.getInstance().detail(null, "com.dangbeimarket", new DataMgr.IDataRequestListener<_DetailData>() {

            @Override
            public boolean onRequestDone(boolean success, _DetailData result, AppstoreException e) {
                Log.d("datatest-t", "detailByPkName success-" + success + ",result-" + result + ",e-" + e);
                return false;
            }
        });
    }

    private static void testSearch() {
        // Searches for the keyword "ab" on page 1, with null category type and category id.
        DataMgr.getInstance().search("ab", null, null, 1, new DataMgr.IDataRequestListener<_SearchData>() {

            @Override
            public boolean onRequestDone(boolean success, _SearchData result, AppstoreException e) {
                Log.d("datatest-t", "testSearch success-" + success + ",result-" + result + ",e-" + e);
                return false;
            }
        });
    }

    private static void testRank() {
        // Requests the ranking whose id is "1".
        DataMgr.getInstance().requestTopData("1", new DataMgr.IDataRequestListener<_TopListData>() {

            @Override
            public boolean onRequestDone(boolean success, _TopListData result, AppstoreException e) {
                Log.d("datatest-t", "typedRec success-" + success + ",result-" + result + ",e-" + e);
                return false;
            }
        });
    }

    private static void testRec() {
        DataMgr.getInstance().typedRec("app", new DataMgr.IDataRequestListener<_TypedData>() {

            @Override
            public boolean onRequestDone(boolean success, _TypedData result, AppstoreException e) {
                Log.d("datatest-t", "typedRec success-" + success + ",result-" + result + ",e-" + e);
                // Logs every item of the returned recommendation list with its type and rank.
                for (RecItem item : result.itemList) {
                    Log.d("datatest-t", ">>>>   " + item.type + " , " + item.rank + "- " + item);
                }
                return false;
            }
        });
    }

    private static void testCatSub() {
        // Uses the overload without a page size, so 50 items per page, sorted by HOT (sent as
        // downloadTimes), starting from page 0.
        DataMgr.getInstance().listClassSubject("40848", 2, DataTasks.CatListTask.OrderType.HOT, 0,
                new DataMgr.IDataRequestListener<_CatListData>() {

            @Override
            public boolean onRequestDone(boolean success, _CatListData result, AppstoreException e) {
                Log.d("datatest-t", "testCatSub success-" + success + ",result-" + result + ",e-" + e);
                return false;
            }
        });
    }

    private static void testHome() {
        // forceReload is true, so the request is queued even when a copy is cached in memory; the
        // copy that requestHomeData() returns is not used here.
        DataMgr.getInstance().requestHomeData(new DataMgr.IDataRequestListener<_HomeData>() {

            @Override
            public boolean onRequestDone(boolean success, _HomeData result, AppstoreException e) {
                Log.d("datatest-t", "testHome success-" + success + ",result-" + result + ",e-" + e);
                for (RecItem item : result.itemList) {
                    Log.d("datatest-t", ">>>>   " + item.type + " , " + item.rank + "- " + item);
                }
                return false;
            }
        }, true);
    }

    private static void testSelfUpdate() {
        // checkSelfUpdate() fills in the app's own package name and sends the request without the
        // shared network-error dialog.
        DataMgr.getInstance().checkSelfUpdate(new DataMgr.IDataRequestListener<_SelfUpdateData>() {

            @Override
            public boolean onRequestDone(boolean success, _SelfUpdateData result,
                    AppstoreException e) {
                Log.d("datatest-t", "testWifiRec success-" + success + ",result-" + result + ",e-" + e);
                return false;
            }
        });
    }

    private static void testWifiRec() {
        // Requests the wireless recommendation list, which takes no parameters.
        DataMgr.getInstance().requestWifiRec(new DataMgr.IDataRequestListener<_WifiRecData>() {

            @Override
            public boolean onRequestDone(boolean success, _WifiRecData result, AppstoreException e) {
                Log.d("datatest-t", "testWifiRec success-" + success + ",result-" + result + ",e-" + e);
                return false;
            }
        });
    }
}
