package com.taobao.wireless.security.adapter.util;

public final class InputValidator {

    /**
     * Null or empty.
     */
    public static boolean isInvalid(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when any of the strings is invalid.
     */
    public static boolean isAnyInvalid(String... strs) {
        for (String str : strs) {
            if (isInvalid(str)) {
                return true;
            }
        }
        return false;
    }
}
