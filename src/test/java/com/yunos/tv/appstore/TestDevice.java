package com.yunos.tv.appstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.yunos.tv.appstore.business.InnerDataMgr;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the tests play of the device: the main looper, the task in front, the system installer. */
public final class TestDevice {

    private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();

    private TestDevice() {
    }

    /** Opens the activity as the system does (created, started, resumed), until {@link #closeAll}. */
    public static <A extends Activity> ActivityController<A> open(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /**
     * Destroys what the test opened, as the system does: each activity drops its listeners and its
     * window, so that work still running after the test lays out no screen in the next one.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            controller.close();
        }
        OPENED.clear();
    }

    /** Runs the main looper until the call gives a value other than null or false. */
    public static <T> T await(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the app's inner data thread has run the tasks posted before this call. */
    public static void awaitInnerTasks() throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        InnerDataMgr.getInstance().postTask(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(20, TimeUnit.SECONDS));
    }

    /** The store is the task in front, so a finished download opens the installer. */
    public static void storeInFront(Application app) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    public static PackageInfo packageInfo(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        return info;
    }

    /** What the system installer does with the package: install it (launchable) and broadcast. */
    public static void systemInstalls(Application app, PackageInfo info) throws Exception {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        if (info.applicationInfo == null) {
            info.applicationInfo = new ApplicationInfo();
        }
        info.applicationInfo.packageName = info.packageName;
        if (info.applicationInfo.sourceDir == null) {
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = app.getPackageCodePath();
        }
        spm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        spm.addActivityIfNotPresent(main).exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
    }

    /** The device's connectivity changes as the system changes it: the state, then its broadcast. */
    public static void setNetwork(Application app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
