package com.yunos.tv.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import replacement.ReplacementServer;

/**
 * The host's part of the start, under Robolectric: starts the replacement server on loopback and points
 * the app at it, starts the manifest's launcher activity on a TV-sized screen, then reads key names
 * (UP, DOWN, LEFT, RIGHT, ENTER, BACK, MENU, or plain text typed as keys) from standard input, hands each
 * to the window in front, and prints the front activity with a screenshot of the task's windows after each;
 * OFFLINE and ONLINE switch the device's connectivity. As the system's package installer it installs the
 * package of an install intent and removes the one of an uninstall intent, with their broadcasts. External storage is the folder
 * -Dsdcard=DIR (target/sdcard), kept from one start to the next.
 * Not a test: the README's start command runs it with JUnitCore. -Dcatalogue=FILE picks the server's
 * catalogue, -Dshots=DIR the screenshot folder (target/shots), -Dport=N the server's loopback port (8765),
 * -Dinstalled=PKG:VERSIONCODE,... the packages on the device when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static ReplacementServer server;

    /** the activities of the task, front last */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    private int shot;

    private Bitmap frame;

    @BeforeClass
    public static void startServer() {
        String catalogue = System.getProperty("catalogue");
        server = ReplacementServer.start(Integer.getInteger("port", 8765), catalogue == null ? null : new File(catalogue));
        // an APK takes some seconds, as on a real network, so that keys can land during its download
        server.paceApks(8000);
        System.setProperty("appstore.server", server.baseUrl());
        // external storage that outlives the run: downloads, the device's UUID copy and the image caches
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile().toPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String installed : System.getProperty("installed", "").split(",")) {
            if (!installed.trim().isEmpty()) {
                String[] pkgAndVersion = installed.trim().split(":");
                TestDevice.systemInstalls(app, TestDevice.packageInfo(pkgAndVersion[0], Integer.parseInt(pkgAndVersion[1])));
                System.out.println("installer: installed " + installed.trim());
            }
        }
        // a TV has no touch screen, so its windows are never in touch mode
        new Instrumentation().setInTouchMode(false);
        // the first native decode of a file on the main thread: two image threads doing it at once abort the process
        File first = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(first)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(first.getPath());
        first.delete();
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(500);
        report("launch");
        settle(15000);
        report("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + (line.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" : "") + line.toUpperCase());
            if (line.matches("OFFLINE|ONLINE")) {
                TestDevice.setNetwork(app, "ONLINE".equals(line));
            } else if (line.matches("UP|DOWN|LEFT|RIGHT|ENTER|BACK|MENU") && code != KeyEvent.KEYCODE_UNKNOWN) {
                press(code);
            } else {
                for (char c : line.toCharArray()) {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + (c == ' ' ? "SPACE" : String.valueOf(c).toUpperCase())));
                }
            }
            settle(3000);
            report(line);
        }
    }

    private Activity front() {
        return stack.isEmpty() ? null : stack.peekLast().get();
    }

    /** the front activity's window and the shown ones added after it (its dialogs and popups), back to front */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root == front().getWindow().getDecorView() || !shown.isEmpty() && root.getVisibility() == View.VISIBLE) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** as the system does, the key goes to the window in front */
    private void press(int code) {
        List<View> windows = front() == null ? Collections.<View>emptyList() : windows();
        if (!windows.isEmpty()) {
            View front = windows.get(windows.size() - 1);
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** lets the app work for about the given time of its clock: main looper, background threads, drawing */
    private void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            if (front() != null) {
                draw();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            hostWork();
        }
    }

    /** what the system does for the app: start the activities it asks for, install and remove packages */
    private void hostWork() throws Exception {
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            if (c.get().isFinishing()) {
                boolean wasFront = c == stack.peekLast();
                c.pause().stop().destroy();
                stack.remove(c);
                if (wasFront && !stack.isEmpty()) {
                    stack.peekLast().restart().resume();
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        // the running task, whose top the app asks for
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front() == null ? null : front().getComponentName();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(front() == null ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(task));
    }

    private void startActivity(Intent intent) throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        if ("application/vnd.android.package-archive".equals(intent.getType())) {
            install(intent.getData().getPath());
        } else if (Intent.ACTION_DELETE.equals(intent.getAction())) {
            remove(intent.getData().getSchemeSpecificPart());
        } else if (intent.getComponent() != null && app.equals(intent.getComponent().getPackageName())) {
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (!stack.isEmpty()) {
                    stack.peekLast().pause().stop();
                }
                stack.addLast(Robolectric.buildActivity(cls, intent).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("no activity " + intent.getComponent());
            }
        } else {
            System.out.println("system: started " + intent);
        }
    }

    private static void install(String apk) throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk, 0);
        if (info == null) {
            System.out.println("installer: not a package " + apk);
            return;
        }
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        TestDevice.systemInstalls(RuntimeEnvironment.getApplication(), info);
        System.out.println("installer: installed " + info.packageName + " " + info.versionName);
    }

    private static void remove(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
        System.out.println("installer: removed " + pkg);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
    }

    /** draws the shown windows, back to front, as the screen would, which also runs their drawing-driven animations */
    private Bitmap draw() {
        View screen = front().getWindow().getDecorView();
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(0);
        Canvas canvas = new Canvas(frame);
        Rect at = new Rect();
        for (View window : windows()) {
            // placed on the screen as the window manager places it: by its gravity and offsets
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, frame.getWidth(), frame.getHeight()), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        return frame;
    }

    private void report(String after) throws Exception {
        Activity activity = front();
        if (activity == null) {
            System.out.println("after " + after + ": no activity");
            return;
        }
        Bitmap bitmap = draw();
        File dir = new File(System.getProperty("shots", "target/shots"));
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("after " + after + ": " + activity.getClass().getName() + " " + png.getPath());
    }
}
