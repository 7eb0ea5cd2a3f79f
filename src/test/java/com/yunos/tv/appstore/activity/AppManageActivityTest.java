/*
 * Drives the app-management screen on a device played by TestDevice: an APK fetched from the
 * replacement server into the app's internal APK folder and an app installed through the shadow
 * package manager must both be listed with their status, and the popup of each, worked by keys,
 * must start the installer, delete the file, launch the app or start the uninstaller. A second
 * test leaves a downloaded APK of an already installed package and expects it listed as a finished
 * download. A third checks SyncLocalAppList on its own. The test fields app and activity are set
 * inside each test before indexOf or popup use them.
 */
package com.yunos.tv.appstore.activity;

import static com.yunos.tv.appstore.TestDevice.await;
import static com.yunos.tv.appstore.TestDevice.awaitInnerTasks;
import static com.yunos.tv.appstore.TestDevice.closeAll;
import static com.yunos.tv.appstore.TestDevice.open;
import static com.yunos.tv.appstore.TestDevice.packageInfo;
import static com.yunos.tv.appstore.TestDevice.storeInFront;
import static com.yunos.tv.appstore.TestDevice.systemInstalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.adapter.SyncLocalAppList;
import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.appstore.widget.AsFocusFlipHGridView;
import com.yunos.tv.as.lib.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import replacement.ReplacementServer;

/**
 * My apps: the installed and the downloaded app are listed with the storage bar, and the popup of
 * each runs its actions (install, delete, open, uninstall).
 */
@RunWith(RobolectricTestRunner.class)
public class AppManageActivityTest {

    private static final String INSTALLED = "com.example.tv.quiz";

    private static final String DOWNLOADED = "com.example.tv.puzzle";

    private ASApplication app;

    private AppManageActivity activity;

    /**
     * JUnit runs this after every test, failed ones too, so a screen left open by one test cannot
     * outlive it.
     */
    @After
    public void closeScreens() {
        closeAll();
    }

    /**
     * Linear search of the open screen's list by package name; -1 means the app is not listed yet,
     * which the await conditions below use to keep polling or to see a removal.
     */
    private int indexOf(String pkg) {
        for (int i = 0; i < activity.mDataList.size(); i++) {
            if (activity.mDataList.getList().get(i).getPackageName().equals(pkg)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the popup of the package, moves down `down` times and presses ENTER, keys to the popup's window. */
    private void popup(String pkg, int down) {
        // Grid positions count its header views, so with at least one header the list index is
        // moved by one: list index 2 is clicked at position 3, or at 2 with no header.
        int pos = indexOf(pkg) + (((AsFocusFlipHGridView) activity.findViewById(R.id.app_list)).getHeaderViewsCount() > 0 ? 1 : 0);
        activity.onListChildClick(activity.findViewById(R.id.app_list), pos);
        // Keys go to the root of the popup's own window, not to the activity, whose window does
        // not hold the popup's focus.
        View view = activity.mOperationWindow.getContentView().getRootView();
        shadowOf(Looper.getMainLooper()).idle(); // the popup's window is laid out and gets its focus
        // With down 0 the first action of the popup is taken, with 1 the second, as the calls
        // below show.
        for (int i = 0; i < down; i++) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Each poll takes the next started intent off the shadow application's queue, so intents with
     * another action are consumed and dropped until one with the wanted action appears.
     */
    private Intent awaitStarted(final String action) throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                Intent i = shadowOf(app).getNextStartedActivity();
                return i != null && action.equals(i.getAction()) ? i : null;
            }
        });
    }

    /** The catalogue's APK of the package (version 3 for DOWNLOADED), as a finished download. */
    private File downloaded(String pkg) throws Exception {
        // Port 0 lets the server take any free port; the server lives only for this one copy.
        ReplacementServer server = ReplacementServer.start(0, null);
        // The directory path is joined to the file name with no separator added.
        File apk = new File(FileUtil.getInternalApkPath(app) + pkg + ".apk");
        InputStream in = new URL(server.baseUrl() + "/apk/" + pkg + ".apk").openStream();
        // REPLACE_EXISTING lets an APK left by an earlier copy be overwritten; the stream is
        // closed before the server stops.
        Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        server.stop();
        return apk;
    }

    @Test
    public void listsInstalledAndDownloadedAppsAndThePopupActsOnThem() throws Exception {
        app = (ASApplication) RuntimeEnvironment.getApplication();
        storeInFront(app);
        // a downloaded APK of the catalogue, and an installed launchable app
        final File apk = downloaded(DOWNLOADED);
        // The install is seen by the app through its broadcast, so the test waits for
        // AppInfoManager to report it before opening the screen that lists it.
        systemInstalls(app, packageInfo(INSTALLED, 1));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppInfoManager.isInstalled(INSTALLED);
            }
        });

        activity = open(AppManageActivity.class, null).get();
        // The list fills asynchronously after open; both rows must be present before the
        // assertions index into it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return indexOf(INSTALLED) >= 0 && indexOf(DOWNLOADED) >= 0;
            }
        });
        ListAppInfo downloaded = activity.mDataList.getList().get(indexOf(DOWNLOADED));
        assertEquals(AppStatusEnum.DOWNLOAD_COMPLETED, downloaded.getStatus());
        assertEquals(apk.getAbsolutePath(), downloaded.getAppPath());
        assertEquals(AppStatusEnum.INSTALLED, activity.mDataList.getList().get(indexOf(INSTALLED)).getStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mem_bar_layout).getVisibility());

        // On the downloaded app the first action hands the file to the installer as an ACTION_VIEW
        // intent with a file URI.
        popup(DOWNLOADED, 0); // 安装
        assertEquals(Uri.fromFile(apk), awaitStarted(Intent.ACTION_VIEW).getData());
        // The second action both drops the row and deletes the APK from disk.
        popup(DOWNLOADED, 1); // 删除
        await(new Callable<Boolean>() {
            public Boolean call() {
                return indexOf(DOWNLOADED) < 0;
            }
        });
        assertFalse(apk.exists());

        popup(INSTALLED, 0); // 打开
        // Read straight from the queue with no wait: the launch intent must already be the next
        // one started when the key has been handled.
        assertEquals(INSTALLED, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        popup(INSTALLED, 1); // 卸载
        // Uninstall is asked of the system through ACTION_DELETE with a package: URI.
        assertEquals("package:" + INSTALLED, awaitStarted(Intent.ACTION_DELETE).getDataString());
    }

    @Test
    public void aDownloadedUpdateOfAnInstalledAppIsListedToInstall() throws Exception {
        app = (ASApplication) RuntimeEnvironment.getApplication();
        storeInFront(app);
        systemInstalls(app, packageInfo(DOWNLOADED, 1));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppInfoManager.isInstalled(DOWNLOADED);
            }
        });
        // the app's own handling of the broadcast (which deletes a downloaded file) has ended
        awaitInnerTasks();
        // Main-thread work posted by the inner tasks runs now, before the APK is written, so
        // nothing left of the install handling can delete it.
        shadowOf(Looper.getMainLooper()).idle();
        File apk = downloaded(DOWNLOADED);

        activity = open(AppManageActivity.class, null).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return indexOf(DOWNLOADED) >= 0;
            }
        });
        // The installed version is 1 and the downloaded file a newer one, so the row shows the
        // completed download and its path rather than the installed state.
        ListAppInfo update = activity.mDataList.getList().get(indexOf(DOWNLOADED));
        assertEquals(AppStatusEnum.DOWNLOAD_COMPLETED, update.getStatus());
        assertEquals(apk.getAbsolutePath(), update.getAppPath());
    }

    @Test
    public void aListWithoutComparatorFindsUpdatesAndRemovesByPackage() {
        // Trace with no comparator: after "a" and "b" the list is [a, b]; adding "a" again
        // replaces its entry and moves it behind "b", giving [b, a], so the size stays 2 and "a"
        // is at 1.
        SyncLocalAppList list = new SyncLocalAppList(null);
        list.addOrUpdateAndSort(new ListAppInfo("a"));
        list.addOrUpdateAndSort(new ListAppInfo("b"));
        list.addOrUpdateAndSort(new ListAppInfo("a"));
        assertEquals(2, list.size());
        assertEquals(1, list.indexOf("a"));
        list.updateStatus("b", AppStatusEnum.INSTALLED);
        assertEquals(AppStatusEnum.INSTALLED, list.get("b").getStatus());
        // remove returns the index the entry had; once "b" at 0 is gone, "a" moves up to 0.
        assertEquals(0, list.remove("b"));
        assertEquals(0, list.indexOf("a"));
    }
}
