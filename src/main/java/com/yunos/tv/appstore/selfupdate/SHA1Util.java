package com.yunos.tv.appstore.selfupdate;

import com.yunos.tv.as.lib.FileUtil;

import java.io.File;

/**
 * SHA-1 of a file, as lowercase hex.
 */
public class SHA1Util {

    /**
     * @return the lowercase hex SHA-1 of the file, or null when it cannot be read
     */
    public static String getSHA1(File file) {
        return FileUtil.digest(file, "SHA-1");
    }
}
