/*
 * Declares three integrity checks: an environment-and-files status code, an archive entry's hash,
 * and package validity.
 */
package com.taobao.wireless.security.adapter.integrity;

import com.alibaba.wireless.security.open.SecException;

public interface IntegrityChecker {
    int checkEnvAndFiles(String... files) throws SecException;

    String getDexHash(String archivePath, String entryName, int flags);

    boolean isPackageValid(String packagePath);
}
