/*
 * Stand-in for the security SDK's native library (no .so exists here): its three checks done in
 * Java on the files and archives it is given.
 */
package com.taobao.wireless.security.adapter;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class JNICLibrary {

    private static JNICLibrary sInstance;

    public static synchronized JNICLibrary getInstance() {
        if (sInstance == null) {
            sInstance = new JNICLibrary();
        }
        return sInstance;
    }

    /**
     * The number of the first count files that are missing or unreadable; a relative path is taken
     * in the app's files dir. 0 when all are there.
     */
    public int checkEnvAndFilesNative(String[] files, int count, Context context) {
        int bad = 0;
        for (int i = 0; i < count; i++) {
            File file = new File(files[i]);
            if (!file.isAbsolute() && context != null) {
                file = new File(context.getFilesDir(), files[i]);
            }
            if (!file.isFile() || !file.canRead()) {
                bad++;
            }
        }
        return bad;
    }

    /**
     * The hex SHA-1 (as UTF-8 text) of the entry (e.g. classes.dex) of the archive; null when either is
     * missing. The int's meaning is not visible to the callers; it is not used.
     */
    public byte[] getDexHashNative(String archivePath, String entryName, int flags) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(archivePath);
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            InputStream in = zip.getInputStream(entry);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                sha1.update(buffer, 0, n);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Whether the path is a package archive: a zip holding AndroidManifest.xml.
     */
    public boolean isPackageValidNative(String packagePath) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(packagePath);
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
