package com.taobao.wireless.security.adapter.integrity;

import com.alibaba.wireless.security.open.SecException;

/**
 * Only checkEnvAndFiles declares SecException; the other checks report failure through their
 * return values.
 */
public interface IntegrityChecker {
    int checkEnvAndFiles(String... strArr) throws SecException;

    String getDexHash(String str, String str2, int i);

    boolean isPackageValid(String str);
}
