package com.yunos.tvtaobao.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.activity.HomeActivity;
import com.yunos.tv.appstore.activity.WelComeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

/**
 * The cloud UUID at the start: the splash registers with the device id service and stores the uuid,
 * a later start takes the stored one, and a failed service still lets the splash open Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudUUIDTest {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start(0, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("appstore.server");
    }

    @Before
    public void setUp() {
        System.setProperty("appstore.server", server.baseUrl());
        // this test's application, not one left from an earlier test in the same JVM
        CloudUUID.init(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void firstStartRegistersAndStoresNextStartReusesIt() throws Exception {
        assertNull(CloudUUID.getCloudUUID());
        ActivityController<WelComeActivity> first = Robolectric.buildActivity(WelComeActivity.class).setup();
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.pro_text).getVisibility());
        String done = awaitLog();
        String uuid = CloudUUID.getCloudUUID();
        assertNotNull(uuid);
        assertTrue(done, done.startsWith("生成UUID成功") && done.endsWith("uuid=" + uuid));
        assertOpensHome(first);

        ActivityController<WelComeActivity> second = Robolectric.buildActivity(WelComeActivity.class).setup();
        assertEquals(View.INVISIBLE, second.get().findViewById(R.id.pro_text).getVisibility());
        assertOpensHome(second);
        assertEquals("no second registration", 1, uuidLogs().size());
        assertEquals(uuid, CloudUUID.getCloudUUID());
    }

    @Test
    public void unreachableServiceStillFinishesSplashWithErrorCode() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("appstore.server", "http://127.0.0.1:" + closed.getLocalPort());
        ActivityController<WelComeActivity> start = Robolectric.buildActivity(WelComeActivity.class).setup();
        assertEquals("生成UUID失败,错误码：1024", awaitLog());
        assertNull(CloudUUID.getCloudUUID());
        assertOpensHome(start);
    }

    /** the splash's log lines of the UUID result */
    private static List<String> uuidLogs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("alimarket")) {
            if (item.msg.startsWith("生成UUID")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private static String awaitLog() throws InterruptedException {
        for (int i = 0; i < 1000 && uuidLogs().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, uuidLogs().size());
        return uuidLogs().get(0);
    }

    /** runs the splash's bar for its longest time and checks that it opened Home */
    private static void assertOpensHome(ActivityController<WelComeActivity> controller) throws InterruptedException {
        WelComeActivity activity = controller.get();
        for (int t = 0; t < 11000 && !activity.isFinishing(); t += 50) {
            View decor = activity.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("Home not opened", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
