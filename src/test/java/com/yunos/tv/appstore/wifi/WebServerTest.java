/*
 * Tests the app's LAN install HTTP server end to end over loopback. Each request goes through
 * http, which waits until the server is up, and the JSON reply is checked for its success, code
 * and data fields. The routes tested are model, reclist, appstatus, recinstall, cancel and an APK
 * upload posted to the root. Recommendations and APK bytes come from the replacement server, and
 * installs show up as started activities with the APK MIME type, which waitForInstall drains from
 * Robolectric's queue. Before each test the store is put in front.
 */
package com.yunos.tv.appstore.wifi;

import static com.yunos.tv.appstore.TestDevice.await;
import static com.yunos.tv.appstore.TestDevice.storeInFront;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.appstore.net.obj.AppServerInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import replacement.ReplacementServer;

/**
 * The LAN install server as the app starts it (ASApplication -> WebServer.init), asked over loopback
 * like a phone would; the app's data comes from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * Shared by all tests; it is created in startServer and stopped in stopServer.
     */
    private static ReplacementServer server;

    private Application app;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start(0, null);
        // Set before any request, so the app's data calls go to this server's base URL.
        System.setProperty("appstore.server", server.baseUrl());
        // the list cached by an earlier run points at an earlier server
        WebServer.resetRecList();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void appInFront() {
        app = RuntimeEnvironment.getApplication();
        storeInFront(app);
    }

    @Test
    public void modelGivesDeviceAndVersion() throws Exception {
        // call returns the whole reply; the answer itself sits under data.
        JSONObject data = call("/service/model").getJSONObject("data");
        assertEquals(Build.MODEL, data.getString("model"));
        assertEquals(SystemUtil.getVersionName(), data.getString("version"));
    }

    @Test
    public void reclistGivesDistinctRecommendedApps() throws Exception {
        // count asks for that many apps; each one must carry a download URL.
        JSONArray apps = call("/service/reclist?count=3").getJSONArray("data");
        assertEquals(3, apps.length());
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < apps.length(); i++) {
            names.add(apps.getJSONObject(i).getString("packageName"));
            assertFalse(apps.getJSONObject(i).getString("apkUrl").isEmpty());
        }
        // Three distinct names among three entries means the list has no duplicates.
        assertEquals(3, names.size());

        // The refusal still arrives with HTTP 200, because http asserts 200; the failure shows
        // only through success and code.
        JSONObject none = call("/service/reclist?count=-1");
        assertFalse(none.getBoolean("success"));
        assertEquals(IProcessor.CODE_GET_RANDOM_LIST_FAIL, none.getInt("code"));
    }

    @Test
    public void appstatusTellsDownloadedAndNormal() throws Exception {
        String done = "com.example.done";
        // The first path where the app looks for a downloaded APK of the package; an empty file
        // there is enough for the package to report downloaded with progress 100.
        File apk = new File(DownloadHelper.getApkUrlCandidates(done)[0]);
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        // Packages are separated by commas, and the answers come back in request order, which is
        // why they are checked by index.
        JSONArray list = call("/service/appstatus?packages=" + done + ",com.example.none").getJSONArray("data");
        assertEquals("downloaded", list.getJSONObject(0).getString("status"));
        assertEquals(100, list.getJSONObject(0).getInt("progress"));
        assertEquals("normal", list.getJSONObject(1).getString("status"));

        // An empty packages value is refused with the empty-parameters code.
        JSONObject empty = call("/service/appstatus?packages=");
        assertFalse(empty.getBoolean("success"));
        assertEquals(IProcessor.CODE_PARAMS_EMPTY, empty.getInt("code"));
    }

    @Test
    public void recinstallDownloadsAndInstalls() throws Exception {
        // A package taken from the recommendation list, so recinstall can find it.
        final String pkg = call("/service/reclist?count=1").getJSONArray("data").getJSONObject(0).getString("packageName");
        assertTrue(call("/service/recinstall?packages=" + pkg).getBoolean("success"));
        Intent install = waitForInstall();
        // The install intent points at a file named after the package, not after the download URL.
        assertEquals(pkg + ".apk", new File(install.getData().getPath()).getName());
        assertEquals("downloaded", status(pkg));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // an APK host that never answers keeps the download running
        ServerSocket stall = new ServerSocket(0);
        try {
            AppServerInfo info = new AppServerInfo();
            info.packageName = "com.example.slow";
            info.appName = "Slow";
            info.verNumber = 1;
            // The download URL points at a socket that accepts connections but never replies; port
            // 0 let the system pick a free port.
            info.apkUrl = "http://127.0.0.1:" + stall.getLocalPort() + "/slow.apk";
            // Replaces the cached recommendation list directly, so recinstall finds this package;
            // the finally block restores the list.
            _RecListProcessor.mRecList = new ArrayList<AppServerInfo>(Collections.singletonList(info));
            assertTrue(call("/service/recinstall?packages=com.example.slow").getBoolean("success"));
            // Polls until the download has begun, so cancel meets a running download.
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "progress".equals(status("com.example.slow"));
                }
            });
            assertTrue(call("/service/cancel?packages=com.example.slow").getBoolean("success"));
            assertEquals("normal", status("com.example.slow"));
            // After cancel, the app holds no APK file for the package, which it reports as none.
            assertEquals("none", DownloadHelper.getApkFileUrl("com.example.slow"));
        } finally {
            // Closing the socket ends the stalled connection, and the reset keeps the slow entry
            // out of other tests.
            stall.close();
            WebServer.resetRecList();
        }
    }

    @Test
    public void uploadedApkIsKeptAndInstalled() throws Exception {
        JSONObject rec = call("/service/reclist?count=1").getJSONArray("data").getJSONObject(0);
        String pkg = rec.getString("packageName");
        // A real APK fetched from the replacement server, so the app can read its package name
        // from the upload.
        byte[] apk = read(new URL(rec.getString("apkUrl")).openStream());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One form part named file1; the file is kept under the package name read from the APK,
        // not under my.apk, as the name check below shows.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"my.apk\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(apk);
        // The closing delimiter repeats the boundary with two trailing dashes.
        body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        // The boundary in the Content-Type header must match the XyZ delimiters in the body.
        JSONObject r = new JSONObject(http("/", "multipart/form-data; boundary=XyZ", body.toByteArray()));
        assertEquals(pkg, r.getJSONObject("data").getString("packageName"));
        File kept = new File(waitForInstall().getData().getPath());
        assertEquals(pkg + ".apk", kept.getName());
        // The same length as the uploaded bytes, so the whole file was kept.
        assertEquals(apk.length, kept.length());
    }

    @Test
    public void unknownPackageIsRefused() throws Exception {
        // A package that is not among the recommendations is refused, with the code CODE_NO_APP
        // and the data noapp.
        JSONObject r = call("/service/recinstall?packages=com.example.nosuchapp");
        assertFalse(r.getBoolean("success"));
        assertEquals(IProcessor.CODE_NO_APP, r.getInt("code"));
        assertEquals("noapp", r.getString("data"));
    }

    private String status(String pkg) throws Exception {
        // A single package in, so the status sits in the first entry.
        return call("/service/appstatus?packages=" + pkg).getJSONArray("data").getJSONObject(0).getString("status");
    }

    private Intent waitForInstall() throws Exception {
        // A one-element array, because the anonymous Callable can only assign to an effectively
        // final variable.
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent i;
                // Drains every start recorded so far on each poll, keeps any with the APK MIME
                // type and drops the rest.
                while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                    if ("application/vnd.android.package-archive".equals(i.getType())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private JSONObject call(String path) throws Exception {
        return new JSONObject(http(path, null, null));
    }

    /** GET, or POST when a body is given, to the app's server on loopback */
    private static String http(String path, String type, byte[] body) throws Exception {
        final String[] root = new String[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    // Either call throws IllegalStateException until the server is up; await keeps
                    // asking until it returns true.
                    WebServer.getInstance();
                    root[0] = WebServer.getRootUrl("127.0.0.1");
                    return true;
                } catch (IllegalStateException notYet) {
                    return false;
                }
            }
        });
        // The root URL is host and port only, so the path is appended directly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + root[0] + path).openConnection();
        // A body makes this a POST: setDoOutput switches HttpURLConnection from GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        // Any status other than 200 fails the test here, before the JSON is parsed.
        assertEquals(200, c.getResponseCode());
        return new String(read(c.getInputStream()), "UTF-8");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream, then closes the
        // stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
