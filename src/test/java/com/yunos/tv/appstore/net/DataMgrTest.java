/*
 * Checks net.DataMgr's failure paths and its memory and disk copies of the home data against a
 * ReplacementServer shared by the class. The server starts lazily in the per-test setup, and the
 * class teardown stops it and nulls it. Each test re-points appstore.server at the server because
 * one test redirects it to a dead port. Requests report through the Done listener, which spins the
 * main looper until the callback lands, then hands back the success flag, result or error code.
 */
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
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.net.obj._TopListData;
import com.yunos.tv.as.serialize.json.JsonProcessor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.KeyPairGenerator;

import replacement.ReplacementServer;

/**
 * net.DataMgr's rules that the screens rest on: the memory and disk copies of the home data, and
 * the error paths. The requests themselves run through the screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMgrTest {

    /**
     * Created by the first test's setup and reused until the class ends.
     */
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

        /**
         * Up to 1000 rounds of idling the main looper and sleeping 10 ms, since the callback may
         * be posted to the main thread; fails the test if it never arrives.
         */
        Done<T> await() throws InterruptedException {
            for (int i = 0; i < 1000 && !called; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("listener not called", called);
            return this;
        }

        /**
         * Waits, asserts success (showing the error otherwise) and returns the result.
         */
        T ok() throws InterruptedException {
            await();
            assertTrue("failed: " + error, success);
            return result;
        }

        /**
         * Waits, asserts failure and returns the result code carried by the exception.
         */
        AppstoreResultCode code() throws InterruptedException {
            await();
            assertFalse(success);
            return error.getAppstoreErrorCode();
        }
    }

    @Before
    public void pointAtServer() {
        // Setup runs before every test, so the null check keeps a single server for the class.
        if (server == null) {
            server = ReplacementServer.start(0, null);
        }
        // Reset every time because the home test leaves the property pointing at an unreachable
        // port.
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
    public void noNetworkFailsWithNetworkError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the request fails with
        // NETWORK_ERROR.
        shadowOf(cm).setActiveNetworkInfo(null);
        Done<_TopListData> done = new Done<_TopListData>();
        mgr().requestTopData("1", done);
        assertEquals(AppstoreResultCode.NETWORK_ERROR, done.code());
    }

    @Test
    public void serverErrorCodeReachesTheListener() throws Exception {
        Done<_DetailData> done = new Done<_DetailData>();
        // An unknown package makes the server answer with an error code, which arrives as
        // APP_NOT_EXIST.
        mgr().detail(null, "com.example.unknown", done);
        assertEquals(AppstoreResultCode.APP_NOT_EXIST, done.code());
    }

    @Test
    public void literalResultCodeGivesItsText() {
        // The result code's message is its literal text.
        assertEquals("应用不存在", AppstoreResultCode.APP_NOT_EXIST.getMessage());
    }

    @Test
    public void homePositionsAndAppsSortByNumericRank() {
        // Ranks are strings: a numeric sort puts "2" before "10" and "9" before "10", where a
        // string sort would put "10" first in both lists.
        _HomeData home = (_HomeData) JsonProcessor.deserialize("{\"dynamic\":{\"rank\":1,\"positionList\":"
                + "[{\"positionRank\":\"10\"},{\"positionRank\":\"2\"}]},\"appRecommond\":{\"rank\":2,"
                + "\"recAppList\":[{\"positionRank\":\"10\"},{\"positionRank\":\"9\"}]}}", _HomeData.class);
        // parse builds itemList with the rank-1 section first and the rank-2 section second.
        home.parse();
        assertEquals("2", ((RecItem.Recommends) home.itemList.get(0)).positionList.get(0).positionRank);
        assertEquals("9", ((RecItem.AppRecommends) home.itemList.get(1)).recAppList.get(0).positionRank);
    }

    @Test
    public void resultUnderAnotherKeyIsAParseError() throws Exception {
        // Replaces the key constant with the Base64 encoding, without line breaks, of a freshly
        // generated 2048-bit RSA public key; the request must then end in DATA_PARSE_ERROR with no
        // result handed over.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        GlobalConstant.SERVER_RSA_PRIVATEKEY = Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        Done<_TopListData> done = new Done<_TopListData>();
        mgr().requestTopData("1", done);
        assertEquals(AppstoreResultCode.DATA_PARSE_ERROR, done.code());
        assertNull(done.result);
    }

    @Test
    public void homeIsServedFromMemoryThenFromDiskWhenTheServerIsGone() throws Exception {
        Done<_HomeData> first = new Done<_HomeData>();
        mgr().requestHomeData(first, true);
        // The server's home data has five sections.
        assertEquals(5, first.ok().itemList.size());
        // the disk copy is written and its file closed
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith(".dat"));
        }
        // cached: the next call hands the memory copy back at once
        assertEquals(BaseResult.DataSource.MENM, mgr().requestHomeData(null, false).mDataSource);
        // Port 1 refuses connections, so the next request has to fall back to the disk copy.
        System.setProperty("appstore.server", "http://127.0.0.1:1");
        Done<_HomeData> done = new Done<_HomeData>();
        mgr().requestHomeData(done, true);
        _HomeData home = done.ok();
        assertEquals(BaseResult.DataSource.DISK, home.mDataSource);
        assertEquals(5, home.itemList.size());
    }
}
