/*
 * Follows the store's self-update from the home screen to the install intent, and checks that a
 * file of the wrong size or checksum is refused. The first test serves a catalogue announcing a
 * newer store. It opens HomeActivity and drains the started intents until one targets
 * SelfUpdateActivity. It then opens that screen and compares the install intent with the extras
 * and the archive's version. The second test writes a small file, opens the screen with mismatched
 * extras, and expects no intent and the file deleted. Screens are closed after each test.
 */
package com.yunos.tv.appstore.selfupdate;

import static com.yunos.tv.appstore.TestDevice.closeAll;
import static com.yunos.tv.appstore.TestDevice.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.activity.HomeActivity;
import com.yunos.tv.appstore.activity.SelfUpdateActivity;
import com.yunos.tv.appstore.business.util.SystemUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import replacement.ReplacementServer;

/**
 * Self-update: Home checks the server, the newer store APK is downloaded, SelfUpdateActivity shows it
 * and raises the install intent only for a file of the announced size and SHA-1.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void homeLeadsToInstallOfNewerStore() throws Exception {
        // This catalogue announces a store version newer than the running one.
        ReplacementServer server = ReplacementServer.start(0, new File("stubs/replacement/catalogue-selfupdate.json"));
        System.setProperty("appstore.server", server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            open(HomeActivity.class, null);
            Intent update = null;
            // Up to 500 rounds of idling the looper and waiting 20 ms; each round drains every
            // started intent and keeps the one aimed at SelfUpdateActivity.
            for (int i = 0; i < 500 && update == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && SelfUpdateActivity.class.getName().equals(next.getComponent().getClassName())) {
                        update = next;
                    }
                }
            }
            assertNotNull("SelfUpdateActivity not started", update);

            SelfUpdateActivity screen = open(SelfUpdateActivity.class, update).get();
            // The screen shows the updateInfo text from the intent unchanged.
            assertEquals(update.getStringExtra("updateInfo"), ((TextView) screen.findViewById(R.id.bs_up_update_info)).getText().toString());
            screen.findViewById(R.id.bs_up_install).performClick();
            Intent install = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent points at the downloaded file named in targetFile.
            assertEquals(update.getStringExtra("targetFile"), install.getData().getPath());
            PackageInfo apk = app.getPackageManager().getPackageArchiveInfo(install.getData().getPath(), 0);
            assertEquals(app.getPackageName(), apk.packageName);
            // The archive must be this app's own package with a higher version code than the
            // running one.
            assertTrue(apk.versionCode > SystemUtil.getVersionCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void wrongSizeOrSha1IsRefusedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String sha1 = "e58c0721201976889572577e59b48219dd0809b7"; // of "new store"
        File apk = new File(app.getCacheDir(), "update.apk");
        // "new store" is 9 bytes in UTF-8, so round 0 has a wrong size with the right SHA-1, and
        // round 1 the right size with a SHA-1 whose first digit is changed to 'a'.
        long[] sizes = {10, 9};
        String[] sums = {sha1, "a" + sha1.substring(1)};
        for (int i = 0; i < 2; i++) {
            // Rewritten each round because the refused file is deleted.
            FileOutputStream out = new FileOutputStream(apk);
            out.write("new store".getBytes("UTF-8"));
            out.close();
            Intent intent = new Intent(app, SelfUpdateActivity.class).putExtra("targetFile", apk.getPath())
                    .putExtra("targetSHA1", sums[i]).putExtra("targetSize", sizes[i]);
            SelfUpdateActivity screen = open(SelfUpdateActivity.class, intent).get();
            screen.findViewById(R.id.bs_up_install).performClick();
            // A refused file raises no install intent and is removed from disk.
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(apk.exists());
        }
    }
}
