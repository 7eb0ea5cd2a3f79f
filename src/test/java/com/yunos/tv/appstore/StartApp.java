package com.yunos.tv.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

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
import java.util.Collections;
import java.util.Deque;

import replacement.ReplacementServer;

/**
 * The host's part of the start, under Robolectric: starts the replacement server on loopback and points
 * the app at it, starts the manifest's launcher activity on a TV-sized screen, then reads key names
 * (UP, DOWN, LEFT, RIGHT, ENTER, BACK, MENU, or plain text typed as keys) from standard input and prints
 * the front activity with a screenshot after each. As the system's package installer it installs the
 * package of an install intent and removes the one of an uninstall intent, with their broadcasts. External storage is the folder
 * -Dsdcard=DIR (target/sdcard), kept from one start to the next.
 * Not a test: the README's start command runs it with JUnitCore. -Dcatalogue=FILE picks the server's
 * catalogue, -Dshots=DIR the screenshot folder (target/shots), -Dport=N the server's loopback port (8765).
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
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        startActivity(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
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
            if (line.matches("UP|DOWN|LEFT|RIGHT|ENTER|BACK|MENU") && code != KeyEvent.KEYCODE_UNKNOWN) {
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

    private void press(int code) {
        Activity activity = front();
        if (activity != null) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** lets the app work for about the given time of its clock: main looper, background threads, drawing */
    private void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            Activity activity = front();
            if (activity != null) {
                draw(activity.getWindow().getDecorView());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            hostWork();
        }
    }

    /** what the system does for the app: start the activities it asks for, install and remove packages */
    private void hostWork() {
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

    private void startActivity(Intent intent) {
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

    private static void install(String apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
        if (info == null) {
            System.out.println("installer: not a package " + apk);
            return;
        }
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        System.out.println("installer: installed " + info.packageName + " " + info.versionName);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
    }

    private static void remove(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
        System.out.println("installer: removed " + pkg);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
    }

    /** draws the view as the screen would, which also runs its drawing-driven animations */
    private Bitmap draw(View decor) {
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(0);
        decor.draw(new Canvas(frame));
        return frame;
    }

    private void report(String after) throws Exception {
        Activity activity = front();
        if (activity == null) {
            System.out.println("after " + after + ": no activity");
            return;
        }
        Bitmap bitmap = draw(activity.getWindow().getDecorView());
        File dir = new File(System.getProperty("shots", "target/shots"));
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("after " + after + ": " + activity.getClass().getName() + " " + png.getPath());
    }
}
