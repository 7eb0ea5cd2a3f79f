/*
 * Runs DownloadManager against a com.sun HttpServer on loopback. The server serves 256 KB of
 * seeded random bytes at any path ending in app.apk, sends them slowly under /slow, honours Range
 * with 206, and answers 404 for everything else. The recorder listener pushes every callback
 * except progress into events as a string, and next takes them in order with a 20 second limit, so
 * each test checks the exact sequence of state changes. Each request writes to key.apk in a
 * temporary folder, with an optional checksum of the body.
 */
package com.yunos.tv.as.net.download.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.net.exception.DataErrorEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The download engine's rules: the waiting queue, pause and continue with a Range request, and
 * a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 256 KB is 64 chunks of 4096 bytes, so the slow path takes about 64 × 15 ms ≈ 960 ms.
     */
    private final byte[] body = new byte[256 * 1024];

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    private volatile String lastRange;

    private HttpServer server;

    private String base;

    @Before
    public void setUp() throws IOException {
        // Seed 7 gives the same bytes in every run, and the same checksums with them.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (path.endsWith("app.apk")) {
                    String range = ex.getRequestHeaders().getFirst("Range");
                    int from = 0;
                    if (range != null) {
                        // Recorded so the pause test can check that the continuation sent a Range.
                        lastRange = range;
                        // Expects the form bytes=N-: stripping every non-digit from bytes=65536-
                        // leaves 65536.
                        from = Integer.parseInt(range.replaceAll("\\D", ""));
                    }
                    // The length is what remains: from 65536 it is 262144 - 65536 = 196608.
                    ex.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
                    OutputStream out = ex.getResponseBody();
                    try {
                        // Flushed after each chunk, so the client sees the progress grow step by
                        // step.
                        for (int i = from; i < body.length; i += 4096) {
                            out.write(body, i, Math.min(4096, body.length - i));
                            out.flush();
                            if (path.startsWith("/slow")) {
                                Thread.sleep(15);
                            }
                        }
                    } catch (Exception e) {
                        // the client went away
                    }
                } else {
                    // -1 sends the 404 with no body.
                    ex.sendResponseHeaders(404, -1);
                }
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private final IDownloadListener recorder = new IDownloadListener() {
        public void downloadWait(Object key, DownloadRequest r) {
            events.add("wait " + key);
        }

        public void downloadStart(Object key, DownloadRequest r) {
            events.add("start " + key);
        }

        // Progress events are left out, so events holds only state changes.
        public void downloadProgress(Object key, DownloadRequest r, int progress) {
        }

        public void downloadPause(Object key, DownloadRequest r) {
            events.add("pause " + key);
        }

        public void downloadFinish(Object key, DownloadRequest r) {
            events.add("finish " + key);
        }

        public void downloadCancel(Object key, DownloadRequest r) {
            events.add("cancel " + key);
        }

        public void downloadError(Object key, DownloadRequest r, DataErrorEnum error) {
            events.add("error " + key + " " + error);
        }
    };

    private DownloadRequest request(String key, String path, String sum) {
        // The local file is key.apk in the temporary folder; the fifth argument is the expected
        // checksum, or null.
        return new DownloadRequest(key, base + path, new String[] { new File(tmp.getRoot(), key + ".apk").getPath() }, key, sum);
    }

    private String next() throws InterruptedException {
        // A missing event becomes the text timeout, so assertEquals reports a readable mismatch
        // instead of a null.
        String e = events.poll(20, TimeUnit.SECONDS);
        return e == null ? "timeout" : e;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        // Hex of the digest; the tests use SHA-1 in one place and MD5 in another.
        return new String(StringUtil.encode2Hex(MessageDigest.getInstance(algorithm).digest(data)));
    }

    @Test
    public void secondRequestWaitsAndCancelWhileWaitingNeverStartsIt() throws Exception {
        // With 1 as the first argument, the second request has to wait while a runs.
        DownloadManager mgr = new DownloadManager(1, recorder, 0.25f);
        // The slow path keeps a running long enough for b to be queued and cancelled.
        DownloadRequest a = request("a", "/slow/app.apk", hex("SHA-1", body));
        mgr.start("a", a);
        assertEquals("start a", next());
        mgr.start("b", request("b", "/app.apk", null));
        assertEquals("wait b", next());
        assertTrue(mgr.isWaiting("b"));
        assertEquals(0, mgr.getProgress("b"));

        mgr.cancel("b");
        assertEquals("cancel b", next());
        assertFalse(mgr.isWaiting("b"));
        // A waiting request reports 0, and once cancelled the key reports -1.
        assertEquals(-1, mgr.getProgress("b"));

        // a still finishes, with its content matching the SHA-1 sum it was given.
        assertEquals("finish a", next());
        assertEquals(100, a.getProgress());
        assertArrayEquals(body, Files.readAllBytes(new File(a.getLocalUri()).toPath()));
        // No event within 300 ms after a finishes shows that the cancelled b was never started.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(new File(tmp.getRoot(), "b.apk").exists());
        // Both finished and cancelled requests are gone from the list.
        assertTrue(mgr.getDownloadingList().isEmpty());
    }

    @Test
    public void pauseKeepsThePartAndContinueFetchesTheRestByRange() throws Exception {
        DownloadManager mgr = new DownloadManager(3, recorder, 0.25f);
        DownloadRequest a = request("a", "/slow/app.apk", hex("MD5", body));
        mgr.start("a", a);
        assertEquals("start a", next());
        // Waits until at least 20 percent has arrived, so a partial file exists to continue from.
        while (a.getProgress() < 20) {
            Thread.sleep(10);
        }
        mgr.pause("a");
        assertEquals("pause a", next());
        assertFalse(mgr.isDwonloading("a"));
        // A paused request stays listed so that it can be continued.
        assertEquals(1, mgr.getDownloadingList().size());
        // Partial data sits next to the target file, with a .tmp suffix.
        File part = new File(tmp.getRoot(), "a.apk.tmp");
        assertTrue(part.length() > 0 && part.length() < body.length);

        // Starts the paused request again; it resumes from the partial file's length with a Range
        // request.
        mgr.continueDownload(false);
        assertEquals("start a", next());
        assertEquals("finish a", next());
        assertTrue(lastRange.startsWith("bytes="));
        assertArrayEquals(body, Files.readAllBytes(new File(a.getLocalUri()).toPath()));
        // The partial file is gone once the download has finished.
        assertFalse(part.exists());
    }

    @Test
    public void aMissingFileIsAnErrorAndStaysListedUntilCancelled() throws Exception {
        // checksum and space errors run through AppJobsTest
        DownloadManager mgr = new DownloadManager(3, recorder, 0.25f);
        // /missing.apk does not end in app.apk, so the server answers 404.
        mgr.start("missing", request("missing", "/missing.apk", null));
        assertEquals("start missing", next());
        assertEquals("error missing " + DataErrorEnum.DOWNLOAD_FILE_NOT_EXISTS, next());
        // A request that ended in an error stays listed until it is cancelled.
        assertEquals(1, mgr.getDownloadingList().size());
        mgr.cancel("missing");
        assertEquals("cancel missing", next());
        assertTrue(mgr.getDownloadingList().isEmpty());
    }
}
