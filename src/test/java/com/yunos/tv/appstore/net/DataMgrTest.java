package com.yunos.tv.appstore.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.yunos.tv.appstore.GlobalConstant;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.net.obj._CatListData;
import com.yunos.tv.appstore.net.obj._CheckUpdateData;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.net.obj._SearchData;
import com.yunos.tv.appstore.net.obj._SelfUpdateData;
import com.yunos.tv.appstore.net.obj._TopListData;
import com.yunos.tv.appstore.net.obj._TypedData;
import com.yunos.tv.appstore.net.obj._WifiRecData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;

import replacement.ReplacementServer;

/**
 * Each request kind through net.DataMgr against the replacement server, and the error paths the
 * screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMgrTest {

    private static ReplacementServer server;

    /** What a listener was handed. */
    static class Done<T extends BaseResult> implements DataMgr.IDataRequestListener<T> {
        boolean called;
        boolean success;
        T result;
        AppstoreException error;

        @Override
        public boolean onRequestDone(boolean success, T result, AppstoreException e) {
            this.called = true;
            this.success = success;
            this.result = result;
            this.error = e;
            return true;
        }

        Done<T> await() throws InterruptedException {
            for (int i = 0; i < 1000 && !called; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("listener not called", called);
            return this;
        }

        T ok() throws InterruptedException {
            await();
            assertTrue("failed: " + error, success);
            return result;
        }

        AppstoreResultCode code() throws InterruptedException {
            await();
            assertFalse(success);
            return error.getAppstoreErrorCode();
        }
    }

    @Before
    public void pointAtServer() {
        if (server == null) {
            server = ReplacementServer.start(0, null);
        }
        System.setProperty("appstore.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("appstore.server");
        server.stop();
        server = null;
    }

    private static DataMgr mgr() {
        return DataMgr.getInstance();
    }

    @Test
    public void homeDataHasEverySectionInRankOrder() throws Exception {
        Done<_HomeData> done = new Done<_HomeData>();
        mgr().requestHomeData(done, true);
        _HomeData home = done.ok();
        String[] types = {"CATEGORY_BAR", "DYNAMIC_RECOMMEND", "APP_RECOMMEND", "APP_RANKCARD", "APP_RANKCARD"};
        assertEquals(types.length, home.itemList.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], home.itemList.get(i).type);
        }
        RecItem.AppRanks.AppRankItem hot = (RecItem.AppRanks.AppRankItem) home.itemList.get(3);
        assertEquals("com.example.tv.movies", hot.appRankList.get(0).packageName);
        // cached: the next call hands the memory copy back at once
        assertEquals(BaseResult.DataSource.MENM, mgr().requestHomeData(null, false).mDataSource);
    }

    @Test
    public void typedPageListsTheCategoryAndItsTopics() throws Exception {
        Done<_TypedData> done = new Done<_TypedData>();
        mgr().typedRec("101", done);
        _TypedData page = done.ok();
        RecItem.CategoryAppRecommends.Item games = (RecItem.CategoryAppRecommends.Item) page.itemList.get(2);
        assertEquals("CATEGORY_LIST", games.type);
        assertEquals(4, games.appList.size());
        // apps of a category list sort by rank, highest first
        assertEquals(4, games.appList.get(0).rank);
        assertEquals("HORIZONTAL_SUBJEC", ((RecItem.CategoryAppRecommends.Item) page.itemList.get(3)).action);
    }

    @Test
    public void categoryListPagesInOrder() throws Exception {
        Done<_CatListData> done = new Done<_CatListData>();
        mgr().listClassSubject("101", 2, DataTasks.CatListTask.OrderType.HOT, 2, 3, done);
        _CatListData page = done.ok();
        assertEquals(4, page.appCount);
        assertEquals(1, page.appList.size());
        assertEquals("com.example.tv.quiz", page.appList.get(0).packageName);

        Done<_CatListData> topic = new Done<_CatListData>();
        mgr().listClassSubject("999", 1, DataTasks.CatListTask.OrderType.HOT, 1, topic);
        assertEquals(AppstoreResultCode.SUBJECT_NOT_EXIST, topic.code());
    }

    @Test
    public void rankListIsSortedByItsOrder() throws Exception {
        Done<_TopListData> done = new Done<_TopListData>();
        mgr().requestTopData("2", done);
        _TopListData rank = done.ok();
        assertEquals("com.example.tv.steps", rank.appList.get(0).packageName);
        assertEquals(10, rank.appList.size());
    }

    @Test
    public void detailCarriesTheServedApk() throws Exception {
        Done<_DetailData> done = new Done<_DetailData>();
        mgr().detail(null, "com.example.tv.racing", done);
        _DetailData detail = done.ok();
        assertEquals("7", detail.appVersionNumber);
        assertEquals(2, detail.sceenShotList.size());
        assertEquals(6, detail.recommendAppList.size());
        assertEquals("Gamepad", detail.peripheralList.get(0).label);
        assertEquals(40, detail.sha1.length());
        assertTrue(detail.apkUrl.startsWith(server.baseUrl()));
    }

    @Test
    public void searchFiltersByKeywordAndCategory() throws Exception {
        Done<_SearchData> done = new Done<_SearchData>();
        mgr().search("example", "2", "103", 1, done);
        _SearchData found = done.ok();
        assertEquals(3, found.appCount);
        for (AppServerInfo app : found.appList) {
            assertTrue(app.packageName, app.packageName.matches("com.example.tv.(weather|files|steps)"));
        }
        Done<_SearchData> none = new Done<_SearchData>();
        mgr().search("no such app", null, null, 1, none);
        assertEquals(AppstoreResultCode.SEARCH_RESULT_IS_NULL, none.code());
    }

    @Test
    public void wifiRecommendationListsTheCatalogue() throws Exception {
        Done<_WifiRecData> done = new Done<_WifiRecData>();
        mgr().requestWifiRec(done);
        assertEquals(10, done.ok().appList.size());
    }

    @Test
    public void selfUpdateCheckReportsACurrentStore() throws Exception {
        Done<_SelfUpdateData> done = new Done<_SelfUpdateData>();
        mgr().checkSelfUpdate(done);
        assertEquals(AppstoreResultCode.PUBAPPSTORE_ALREADY_NEW_VERSION, done.code());
    }

    @Test
    public void updateCheckListsNewerVersionsUnderASignedChannel() throws Exception {
        Done<_CheckUpdateData> done = new Done<_CheckUpdateData>();
        new DataTasks.CheckUpdateTask("com.example.tv.chess:11,com.example.tv.news:21,com.other:1,", done).run();
        _CheckUpdateData update = done.ok();
        assertEquals(1, update.appList.size());
        assertEquals(12, update.appList.get(0).verNumber);
    }

    @Test
    public void downloadCountIsSynced() throws Exception {
        Done<BaseResult> done = new Done<BaseResult>();
        mgr().syncDtime("com.example.tv.chess", done);
        done.ok();
        Done<_DetailData> detail = new Done<_DetailData>();
        mgr().detail(null, "com.example.tv.chess", detail);
        assertEquals("52001", detail.ok().downloadTimes);
    }

    @Test
    public void noNetworkFailsWithNetworkError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Done<_TopListData> done = new Done<_TopListData>();
        mgr().requestTopData("1", done);
        assertEquals(AppstoreResultCode.NETWORK_ERROR, done.code());
    }

    @Test
    public void serverErrorCodeReachesTheListener() throws Exception {
        Done<_DetailData> done = new Done<_DetailData>();
        mgr().detail(null, "com.example.unknown", done);
        assertEquals(AppstoreResultCode.APP_NOT_EXIST, done.code());
    }

    @Test
    public void resultUnderAnotherKeyIsAParseError() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        GlobalConstant.SERVER_RSA_PRIVATEKEY = Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        Done<_TopListData> done = new Done<_TopListData>();
        mgr().requestTopData("1", done);
        assertEquals(AppstoreResultCode.DATA_PARSE_ERROR, done.code());
        assertNull(done.result);
    }

    @Test
    public void homeFallsBackToDiskWhenTheServerIsGone() throws Exception {
        Done<_HomeData> first = new Done<_HomeData>();
        mgr().requestHomeData(first, true);
        first.ok();
        System.setProperty("appstore.server", "http://127.0.0.1:1");
        Done<_HomeData> done = new Done<_HomeData>();
        mgr().requestHomeData(done, true);
        _HomeData home = done.ok();
        assertEquals(BaseResult.DataSource.DISK, home.mDataSource);
        assertEquals(5, home.itemList.size());
    }
}
