/*
 * Exercises the store's download, checksum, install, open, uninstall, update and network-pause
 * jobs end to end under Robolectric, with the test acting as the system installer through
 * TestDevice helpers. Two HTTP servers are shared by every test in the class. The
 * ReplacementServer is published through the appstore.server property. A local slow server streams
 * BODY in throttled chunks, announces an impossible length, or answers 503. Each test starts a job
 * through OperatorSupporter or DownloadHelper, then polls with await until a status, a started
 * intent or a table record reaches the expected state. Singletons such as AppStatusManager,
 * UpdateMgr and AppDownloadingTable carry state from one test to the next.
 */
package com.yunos.tv.appstore.business;

import static com.yunos.tv.appstore.TestDevice.await;
import static com.yunos.tv.appstore.TestDevice.awaitInnerTasks;
import static com.yunos.tv.appstore.TestDevice.packageInfo;
import static com.yunos.tv.appstore.TestDevice.setNetwork;
import static com.yunos.tv.appstore.TestDevice.storeInFront;
import static com.yunos.tv.appstore.TestDevice.systemInstalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.database.AppDownloadingTable;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.net.exception.DataErrorEnum;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.Callable;

import replacement.ReplacementServer;

/**
 * The download / install / open / uninstall / update jobs and the network reaction, run through
 * the app's own entry points (OperatorSupporter) against the replacement server. The test plays
 * the system installer and uninstaller: it installs or removes the package and sends the
 * package broadcast, as the system does after the intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Started once for the class; its base URL becomes the appstore.server property that the app's
     * requests resolve against.
     */
    private static ReplacementServer server;

    /**
     * Local server for download edge cases: a throttled body that honours a Range start, a
     * declared length no disk can hold under /huge, and a 503 under /busy.
     */
    private static HttpServer slow;

    /**
     * 204800 zero bytes, sent as 50 chunks of 4096 with 20 ms between them, so a full transfer
     * takes about a second and a test has time to cut the network mid-download.
     */
    private static final byte[] BODY = new byte[200 * 1024];

    private ASApplication app;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 takes any free port; the property is set before any request so every URL the app
        // builds points here.
        server = ReplacementServer.start(0, null);
        System.setProperty("appstore.server", server.baseUrl());
        // Port 0 and backlog 0 let the system choose the port and the queue length.
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    if (ex.getRequestURI().getPath().startsWith("/huge")) {
                        // Announces a body of 2^50 bytes and sends none, which the checksum test
                        // expects to end in DOWNLOAD_PAUSED for lack of space.
                        ex.sendResponseHeaders(200, 1L << 50);
                    } else if (ex.getRequestURI().getPath().startsWith("/busy")) {
                        // A length of -1 sends the status with no body.
                        ex.sendResponseHeaders(503, -1);
                    } else {
                        String range = ex.getRequestHeaders().getFirst("Range");
                        // Keeps only the digits of the Range header as the start offset, so
                        // "bytes=40960-" resumes at 40960; no header means a full response from 0.
                        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                        // A resumed request gets 206 and only the remaining length, e.g. from
                        // 40960 it sends 204800 - 40960 = 163840 bytes.
                        ex.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
                        OutputStream out = ex.getResponseBody();
                        // Flushing each chunk and sleeping 20 ms makes progress grow slowly enough
                        // to be seen and interrupted.
                        for (int i = from; i < BODY.length; i += 4096) {
                            out.write(BODY, i, Math.min(4096, BODY.length - i));
                            out.flush();
                            Thread.sleep(20);
                        }
                    }
                } catch (Exception e) {
                    // the client went away
                }
                // Reached after a normal reply and also after the client has disconnected, so the
                // exchange is closed either way.
                ex.close();
            }
        });
        slow.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        slow.stop(0);
        System.clearProperty("appstore.server");
    }

    @Before
    public void setUp() {
        // Each test uses the Robolectric application, with storeInFront applied before any job
        // starts.
        app = (ASApplication) RuntimeEnvironment.getApplication();
        storeInFront(app);
    }

    /**
     * Polls until AppStatusManager reports exactly this status for the package.
     */
    private void awaitStatus(final String pkg, final AppStatusEnum status) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppStatusManager.getCurrentStatus(pkg) == status;
            }
        });
    }

    /** The next started intent of the action whose data names the package. */
    private Intent awaitStarted(final String action, final String pkg) throws Exception {
        // Each poll takes one intent off the shadow's started-activity queue, so earlier intents
        // of other actions or packages are consumed and skipped until a match appears.
        return await(new Callable<Intent>() {
            public Intent call() {
                Intent i = shadowOf(app).getNextStartedActivity();
                return i != null && action.equals(i.getAction()) && i.getDataString().contains(pkg) ? i : null;
            }
        });
    }

    /**
     * Fetches the detail through the app's own DataMgr so apkUrl and sha1 are the values the
     * server hands out; the one-slot array carries the listener's result out, and await keeps
     * polling while it is still null.
     */
    private _DetailData detail(String pkg) throws Exception {
        final _DetailData[] out = new _DetailData[1];
        com.yunos.tv.appstore.net.DataMgr.getInstance().detail(null, pkg,
                new com.yunos.tv.appstore.net.DataMgr.IDataRequestListener<_DetailData>() {
                    public boolean onRequestDone(boolean success, _DetailData result, AppstoreException e) {
                        out[0] = result;
                        return true;
                    }
                });
        return await(new Callable<_DetailData>() {
            public _DetailData call() {
                return out[0];
            }
        });
    }

    /**
     * Apart from package, URL and checksum, every argument is the same for all tests; the
     * slow-server tests pass null for the checksum.
     */
    private static void download(String pkg, String url, String sha1) {
        OperatorSupporter.downloadAndInstall(pkg, url, 1, "1.0", pkg, null, "1M", sha1, null, "app_detail", "page");
    }

    @Test
    public void downloadPassesChecksumRaisesInstallerThenAddedMarksInstalledAndOpens() throws Exception {
        final String pkg = "com.example.tv.chess";
        _DetailData d = detail(pkg);
        // Downloads with the server's own checksum, so verification passes.
        download(pkg, d.apkUrl, d.sha1);
        // The installer request is an ACTION_VIEW whose data is the downloaded file's path.
        Intent install = awaitStarted(Intent.ACTION_VIEW, pkg);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // Recomputes the SHA-1 of the file on disk and compares its hex form with the server's
        // value, ignoring case.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(apk.toPath()));
        assertTrue(d.sha1.equalsIgnoreCase(new String(StringUtil.encode2Hex(sha1))));
        assertEquals(AppStatusEnum.DOWNLOAD_COMPLETED, AppStatusManager.getCurrentStatus(pkg));
        // A completed download no longer has a record in the downloading table.
        assertTrue(AppDownloadingTable.getRecord().isEmpty());

        // the installer reads the downloaded archive as the system would
        PackageInfo parsed = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        assertEquals(pkg, parsed.packageName);
        // Installs the parsed archive and sends the package broadcast, as the system would after
        // the install intent.
        systemInstalls(app, parsed);
        awaitStatus(pkg, AppStatusEnum.INSTALLED);
        // Once installed, the app drops the downloaded file path for the package.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadHelper.getDownloadedFilePath(pkg) == null;
            }
        });

        // open starts the launch activity of the installed package, which is read straight off the
        // queue.
        OperatorSupporter.open(pkg);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(pkg, launch.getComponent().getPackageName());
    }

    @Test
    public void uninstallRaisesTheUninstallerThenRemovedMarksIt() throws Exception {
        String pkg = "com.example.tv.news";
        // Installs version 21 directly, so there is no download step to wait for.
        systemInstalls(app, packageInfo(pkg, 21));
        awaitStatus(pkg, AppStatusEnum.INSTALLED);

        OperatorSupporter.uninstall(pkg, "News Live");
        Intent delete = awaitStarted(Intent.ACTION_DELETE, pkg);
        assertEquals("package:" + pkg, delete.getDataString());

        // Removes the package before broadcasting, so lookups triggered by the broadcast already
        // see it gone.
        shadowOf(app.getPackageManager()).removePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        awaitStatus(pkg, AppStatusEnum.UNINSTALL_SUCCEED);
        assertFalse(AppInfoManager.isInstalled(pkg));
    }

    @Test
    public void updateCheckCountsTheNewerVersionAndUpdateAllDownloadsIt() throws Exception {
        final String pkg = "com.example.tv.movies";
        // Version 1 is installed so the server's version 40 counts as newer.
        systemInstalls(app, packageInfo(pkg, 1));
        // installed: the status may already have moved on to WAIT_UPDATE, by the check of an earlier test's timer
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppInfoManager.isInstalled(pkg);
            }
        });
        // Holds the largest wait and updating counts seen; -1 means the callback never fired, and
        // the maximum is kept because the counts fall again once the update ends.
        final int[] counts = { -1, -1 };
        UpdateMgr.getInstance().registerCallback(UpdateMgr.HOME_ALL, new UpdateMgr.IUpdateStatusChangedListener() {
            public void onCountChanged(int waitCount, int updatingCount) {
                counts[0] = Math.max(counts[0], waitCount);
                counts[1] = Math.max(counts[1], updatingCount);
            }

            public void onUpdateDone() {
            }
        });
        // a check that an earlier test's timer started keeps its flag set when the test's end drops its callback
        Field checking = UpdateMgr.class.getDeclaredField("isChecking");
        checking.setAccessible(true);
        checking.set(UpdateMgr.getInstance(), false);
        // the check of the update timer, run now (again while an earlier timer run is still busy)
        final Method check = UpdateMgr.class.getDeclaredMethod("checkUpdate");
        check.setAccessible(true);
        // Invokes the private check on every poll until the package reaches WAIT_UPDATE, since a
        // single run may overlap an earlier timer run that is still busy.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                check.invoke(UpdateMgr.getInstance());
                return AppStatusManager.getCurrentStatus(pkg) == AppStatusEnum.WAIT_UPDATE;
            }
        });
        assertTrue(counts[0] >= 1);

        OperatorSupporter.updateAll(null, "my_app");
        // The install intent for the package is evidence that updateAll downloaded the newer
        // archive, which must parse as version 40.
        Intent install = awaitStarted(Intent.ACTION_VIEW, pkg);
        PackageInfo parsed = app.getPackageManager().getPackageArchiveInfo(install.getData().getPath(), 0);
        assertEquals(pkg, parsed.packageName);
        assertEquals(40, parsed.versionCode);
        assertTrue(counts[1] >= 1);

        systemInstalls(app, parsed);
        // After version 40 is installed, DataMgr stops listing the package as updatable.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !DataMgr.getInstance().isUpdateable(pkg);
            }
        });
        // Drops the HOME_ALL listener so later tests' count changes no longer reach this test's
        // array.
        UpdateMgr.getInstance().unreigsterCallack(UpdateMgr.HOME_ALL);
    }

    @Test
    public void networkDropPausesTheDownloadAndItsReturnContinuesIt() throws Exception {
        final String pkg = "net.drop.app";
        // Downloads from the throttled path with no checksum.
        download(pkg, "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.apk", null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a progress of at least 10 so that the drop lands mid-transfer.
                return DownloadHelper.getProgress(pkg) >= 10;
            }
        });
        setNetwork(app, false);
        awaitStatus(pkg, AppStatusEnum.DOWNLOAD_PAUSED);
        // After the drop the job is no longer the current download but is marked broken, i.e. kept
        // for resumption.
        assertFalse(DownloadHelper.isDownloadingCurrent(pkg));
        assertTrue(DownloadHelper.isDownloadBroken(pkg));

        // Restoring the network continues the job; the file must then equal BODY byte for byte,
        // complete and in order.
        setNetwork(app, true);
        Intent install = awaitStarted(Intent.ACTION_VIEW, pkg);
        assertArrayEquals(BODY, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(AppStatusEnum.DOWNLOAD_COMPLETED, AppStatusManager.getCurrentStatus(pkg));
    }

    @Test
    public void aRecordedDownloadRestartsWhenTheAppStarts() throws Exception {
        String pkg = "com.example.tv.racing";
        _DetailData d = detail(pkg);
        // the restart that the app's own start queued runs first, on an empty record
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Lets the background tasks of that first restart finish before the record is written.
        awaitInnerTasks();
        // Writes a downloading-table record as an interrupted download would leave it; init then
        // picks it up for the restart.
        AppDownloadingTable.replace(pkg, d.apkUrl, null, d.appName, 7, "2.0.1", 0, 1L, "downloading", "1M", d.sha1, null,
                "app_detail", "page");
        DownloadHelper.init(app);
        // the restart task runs 3 s after init
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent install = awaitStarted(Intent.ACTION_VIEW, pkg);
        assertEquals(pkg, app.getPackageManager().getPackageArchiveInfo(install.getData().getPath(), 0).packageName);
        // The record is removed once the restarted download completes.
        assertTrue(AppDownloadingTable.getRecord().isEmpty());
    }

    @Test
    public void checksumMismatchCancelsAndNoSpaceOrAServerErrorPausesKeepingTheRecord() throws Exception {
        String broken = "com.example.tv.yoga";
        // A 40-digit checksum that the served archive does not match, so the job must end
        // cancelled and stop downloading.
        download(broken, server.baseUrl() + "/apk/" + broken + ".apk", "0123456789012345678901234567890123456789");
        final String b = broken;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppStatusManager.getCurrentStatus(b) == AppStatusEnum.DOWNLOAD_CANCEL && !DownloadHelper.isDownloading(b);
            }
        });
        // After the checksum cancel the package's APK URL reads "none".
        assertEquals("none", DownloadHelper.getApkFileUrl(broken));

        final String huge = "huge.app";
        download(huge, "http://127.0.0.1:" + slow.getAddress().getPort() + "/huge.apk", null);
        // The impossible size pauses the job, but it still counts as downloading and keeps its
        // record.
        awaitStatus(huge, AppStatusEnum.DOWNLOAD_PAUSED);
        assertTrue(DownloadHelper.isDownloading(huge));
        assertNotNull(AppDownloadingTable.getRecord(huge));
        // Cancelling the paused job moves it to DOWNLOAD_CANCEL.
        DownloadHelper.cancelDownload(huge);
        awaitStatus(huge, AppStatusEnum.DOWNLOAD_CANCEL);

        // a server error pauses too, and the record stays for the restart
        final String busy = "busy.app";
        download(busy, "http://127.0.0.1:" + slow.getAddress().getPort() + "/busy.apk", null);
        // The net-failure toast marks the end of the failed attempt; the status is checked only
        // after it appears.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return DataErrorEnum.DOWNLOAD_NET_FAILED.getMessage().equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(AppStatusEnum.DOWNLOAD_PAUSED, AppStatusManager.getCurrentStatus(busy));
        assertNotNull(AppDownloadingTable.getRecord(busy));
        // Cancelled explicitly so the kept record is cleared, ending in DOWNLOAD_CANCEL.
        DownloadHelper.cancelDownload(busy);
        awaitStatus(busy, AppStatusEnum.DOWNLOAD_CANCEL);
    }
}
