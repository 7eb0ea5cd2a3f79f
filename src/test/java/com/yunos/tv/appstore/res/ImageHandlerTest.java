/*
 * Loads images through ImageHandler and its listeners from the ReplacementServer and from local
 * servers, and checks how results arrive and are scaled. display wraps a load in a listener that
 * records a LoadResult or FailType, then idles the main looper for up to ten seconds until one of
 * them appears. The tests cover scaling into an ImageView, the order of caches from memory through
 * the work disk and HTTP disk to the network, the 404 failure, a GIF shown after a retry, the
 * default drawable, and density scaling of decoded streams.
 */
package com.yunos.tv.appstore.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.ImageLoader;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.cache.ImageCacheManager;
import com.aliyun.imageload.entity.FailType;
import com.aliyun.imageload.entity.ImageLoadType;
import com.aliyun.imageload.entity.LoadResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import replacement.ReplacementServer;

/**
 * Loads through ImageHandler, which ASApplication.onCreate initialises, from the replacement
 * server: /img/<kind>/<id>.png is a generated PNG (320x180 for a screenshot), other paths are 404.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHandlerTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start(0, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ImageLoadParam param(String path) {
        // Every server image is requested with an 80x80 target.
        return ImageOptions.createImgParam(server.baseUrl() + path, 80, 80);
    }

    /** Result of one display(): [0] LoadResult on success, [1] FailType on failure. */
    private static Object[] display(ImageLoadParam param, View view) throws InterruptedException {
        // out[0] is set by onLoadComplete and out[1] by onLoadFail; both stay null if ten seconds
        // pass with neither.
        final Object[] out = new Object[2];
        ImageHandler.display(param, new OnImageLoadListener(view) {
            @Override
            public void onLoadComplete(View v, LoadResult result, ImageLoadParam p) {
                // Puts the bitmap into the view so the test can read the scaled result back from
                // the drawable.
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageBitmap(result.bitmap);
                }
                out[0] = result;
            }

            @Override
            public void onLoadFail(View v, ImageLoadParam p) {
                out[1] = p.failtype;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (out[0] == null && out[1] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out;
    }

    @Test
    public void showsServerImageScaledIntoImageView() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        display(param("/img/shot/1001-1.png"), view);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // EXACTLY into a FIT_CENTER ImageView keeps the aspect ratio inside 80x80
        assertEquals(80, shown.getWidth());
        assertEquals(45, shown.getHeight());
    }

    @Test
    public void readsMemoryThenWorkDiskThenHttpDiskBeforeDownloading() throws Exception {
        String path = "/img/icon/1002.png";
        // The first load comes from the network, and the same request right after comes from
        // memory.
        assertEquals(ImageLoadType.network, ((LoadResult) display(param(path), null)[0]).imageLoadType);
        assertEquals(ImageLoadType.memory, ((LoadResult) display(param(path), null)[0]).imageLoadType);

        // With memory cleared, the work disk copy is used, already scaled to width 80.
        ImageLoader.clearMemory();
        LoadResult fromWorkDisk = (LoadResult) display(param(path), null)[0];
        assertEquals(ImageLoadType.work_disk, fromWorkDisk.imageLoadType);
        assertEquals(80, fromWorkDisk.bitmap.getWidth());

        ImageLoader.clearMemory();
        // With memory and the work cache cleared, only the HTTP disk cache remains before a new
        // download.
        ImageCacheManager.instance().getLocalWorkCache().clear();
        assertEquals(ImageLoadType.disk, ((LoadResult) display(param(path), null)[0]).imageLoadType);
    }

    @Test
    public void failedDownloadCallsOnLoadFail() throws Exception {
        // A 404 from the server ends in onLoadFail with FailType.network.
        Object[] out = display(param("/missing.png"), null);
        assertNull(out[0]);
        assertEquals(FailType.network, out[1]);
    }

    @Test
    public void gifShownFromTheRetryAfterAFailedDownload() throws Exception {
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", new HttpHandler() {
            int calls;

            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] gif = "GIF89a".getBytes("US-ASCII");
                // Only the first request gets 404; each later one returns the 6-byte GIF header
                // with 200.
                ex.sendResponseHeaders(calls++ == 0 ? 404 : 200, gif.length);
                ex.getResponseBody().write(gif);
                ex.close();
            }
        });
        flaky.start();
        try {
            ImageLoadParam param = ImageOptions.createImgParam("http://127.0.0.1:" + flaky.getAddress().getPort() + "/a.gif");
            // As a GIF load, the result must carry a file path once the retry succeeds.
            param.setGifLoad(true);
            Object[] out = display(param, null);
            assertNotNull(((LoadResult) out[0]).filePath);
        } finally {
            flaky.stop(0);
        }
    }

    @Test
    public void listenerShowsItsDefaultDrawableWhenNoBitmapCame() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ColorDrawable fallback = new ColorDrawable(Color.GRAY);
        // A LoadResult with no bitmap makes the listener show its default drawable.
        new ImageLoadListener(new ImageLoadListener.ImageViewWrapper(view), fallback).onLoadComplete(null, new LoadResult(), null);
        assertSame(fallback, view.getDrawable());
    }

    private static InputStream shot() throws IOException {
        // Opens a fresh stream on each call, since a stream can be read only once.
        return new URL(server.baseUrl() + "/img/shot/1001-1.png").openStream();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void decodeBitmapReadsAPlainStream() throws Exception {
        // Native graphics mode decodes the real PNG bytes instead of returning a placeholder
        // bitmap.
        assertNotNull(LocalResManager.decodeBitmap(shot(), 80, 45));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedOptionsScale240DpiSourcesToTheScreenDensity() throws Exception {
        // 320x180 at 240 dpi onto the default 160 dpi screen
        Bitmap shown = BitmapFactory.decodeStream(shot(), null, ImageOptions.get565Options());
        // 320 x 160 / 240 = 213.3, which truncates to 213, and 180 x 160 / 240 = 120.
        assertEquals(213, shown.getWidth());
        assertEquals(120, shown.getHeight());
    }
}
