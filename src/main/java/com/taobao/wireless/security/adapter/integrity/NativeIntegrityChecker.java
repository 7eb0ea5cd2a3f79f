/*
 * Implements the integrity checks by screening each argument with InputValidator and passing what
 * survives, plus the stored Context, to the shared JNICLibrary instance. Invalid input yields null
 * or false without a native call. Exceptions from the hash and package calls are caught and turned
 * into null or false, while checkEnvAndFiles catches nothing.
 */
package com.taobao.wireless.security.adapter.integrity;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.taobao.wireless.security.adapter.JNICLibrary;
import com.taobao.wireless.security.adapter.util.InputValidator;

import java.util.HashSet;

public final class NativeIntegrityChecker implements IntegrityChecker {
    private Context context;
    private JNICLibrary jniLibrary = JNICLibrary.getInstance();

    public NativeIntegrityChecker(Context context) {
        this.context = context;
    }

    @Override
    public final int checkEnvAndFiles(String... files) throws SecException {
        // Invalid entries are left out before the native check
        HashSet hashSet = new HashSet<>();
        // A null array is allowed and leads to a native call with an empty array and a count of 0.
        if (files != null) {
            for (String file : files) {
                if (!InputValidator.isInvalid(file)) {
                    // The set drops duplicates and does not keep argument order, so ("a", "a",
                    // "b") reaches native code as two entries in unspecified order.
                    hashSet.add(file);
                }
            }
        }
        String[] validFiles = new String[hashSet.size()];
        hashSet.toArray(validFiles);
        return this.jniLibrary.checkEnvAndFilesNative(validFiles, validFiles.length, this.context);
    }

    @Override
    public final String getDexHash(String archivePath, String entryName, int flags) {
        if (InputValidator.isAnyInvalid(archivePath, entryName)) {
            return null;
        }
        String hash = null;
        byte[] hashBytes = null;
        // Any exception, including one from UTF-8 decoding, leaves hash null.
        try {
            hashBytes = this.jniLibrary.getDexHashNative(archivePath, entryName, flags);
            if (hashBytes == null) {
                hash = null;
            } else {
                hash = new String(hashBytes, "UTF-8");
            }
        } catch (Exception e) {
        }
        return hash;
    }

    @Override
    public final boolean isPackageValid(String packagePath) {
        boolean valid;
        if (InputValidator.isInvalid(packagePath)) {
            valid = false;
        } else {
            try {
                valid = this.jniLibrary.isPackageValidNative(packagePath);
            } catch (Exception e) {
                valid = false;
            }
        }
        return valid;
    }
}
