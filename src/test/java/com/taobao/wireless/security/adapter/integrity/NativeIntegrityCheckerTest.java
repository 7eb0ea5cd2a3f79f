package com.taobao.wireless.security.adapter.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The integrity checker's three calls on valid and invalid input.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeIntegrityCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NativeIntegrityChecker checker = new NativeIntegrityChecker(context);

    @Test
    public void checkEnvAndFilesCountsMissingFilesOnceAndSkipsInvalidNames() throws Exception {
        String present = tmp.newFile("present.bin").getPath();
        new FileOutputStream(new File(context.getFilesDir(), "own.bin")).close();
        String missing = new File(tmp.getRoot(), "missing.bin").getPath();
        assertEquals(0, checker.checkEnvAndFiles(present, "own.bin", present, "", null));
        assertEquals(1, checker.checkEnvAndFiles(missing, present, missing));
        assertEquals(0, checker.checkEnvAndFiles((String[]) null));
    }

    @Test
    public void getDexHashGivesTheEntryHashOrNull() throws Exception {
        String apk = archive("app.apk", "classes.dex", "dex code").getPath();
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest("dex code".getBytes("UTF-8"))) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals(sha1.toString(), checker.getDexHash(apk, "classes.dex", 0));
        assertNull(checker.getDexHash(apk, "other.dex", 0));
        assertNull(checker.getDexHash(null, "classes.dex", 0));
    }

    @Test
    public void isPackageValidOnlyForAPackageArchive() throws Exception {
        assertTrue(checker.isPackageValid(archive("app.apk", "AndroidManifest.xml", "<manifest/>").getPath()));
        assertFalse(checker.isPackageValid(tmp.newFile("plain.txt").getPath()));
        assertFalse(checker.isPackageValid(""));
    }

    private File archive(String name, String entry, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(content.getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return file;
    }
}
