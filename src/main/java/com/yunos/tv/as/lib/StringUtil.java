/*
 * String helpers: null-tolerant emptiness checks, URL encoding, MD5 and lowercase hex conversion,
 * and cleanup of download addresses.
 */
package com.yunos.tv.as.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // Null, empty and whitespace-only strings all count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, charset);
    }

    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, charset);
    }

    public static String encodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on Java platforms, so this fallback, which returns the
            // input unencoded, is not expected to run.
            return s;
        }
    }

    public static byte[] encode2MD5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    public static char[] encode2Hex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Example: byte 0xAB is -85; >> 4 sign-extends it to 0xFA, and & 0x0f leaves 0xA,
            // giving 'a', then the low nibble 0xB gives 'b'.
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return out;
    }

    /**
     * 下载地址: trimmed, with spaces escaped.
     */
    public static String getUrl(String apkUrl) {
        return apkUrl == null ? null : apkUrl.trim().replace(" ", "%20");
    }
}
