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
    public final int checkEnvAndFiles(String... strArr) throws SecException {
        // Invalid entries are left out before the native check
        HashSet hashSet = new HashSet<>();
        if (strArr != null) {
            for (String str : strArr) {
                if (!InputValidator.isInvalid(str)) {
                    hashSet.add(str);
                }
            }
        }
        // The set also drops duplicates and does not keep argument order. A null or all-invalid
        // argument sends an empty array with a count of 0.
        String[] obj = new String[hashSet.size()];
        hashSet.toArray(obj);
        return this.jniLibrary.checkEnvAndFilesNative(obj, obj.length, this.context);
    }

    @Override
    public final String getDexHash(String str, String str2, int i) {
        if (InputValidator.isAnyInvalid(str, str2)) {
            return null;
        }
        String str3 = null;
        byte[] toByteArr = null;
        try {
            // Invalid arguments, a null native result and any exception, including a failed UTF-8
            // decode, all return null.
            toByteArr = this.jniLibrary.getDexHashNative(str, str2, i);
            if (toByteArr == null) {
                str3 = null;
            } else {
                str3 = new String(toByteArr, "UTF-8");
            }
        } catch (Exception e) {
        }
        return str3;
    }

    @Override
    public final boolean isPackageValid(String str) {
        boolean isPackageValidNative;
        if (InputValidator.isInvalid(str)) {
            isPackageValidNative = false;
        } else {
            try {
                // A native exception counts as an invalid package instead of propagating.
                isPackageValidNative = this.jniLibrary.isPackageValidNative(str);
            } catch (Exception e) {
                isPackageValidNative = false;
            }
        }
        return isPackageValidNative;
    }
}
