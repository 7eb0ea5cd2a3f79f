/*
 * Immutable record of one downloaded APK, as built by ApkFileManager.getFileInfo.
 */
package com.yunos.tv.as.net.download.c;

/**
 * 已下载的 APK 文件信息
 */
public class ApkFileProperty {

    private final String packageName;

    /**
     * The application label, or the package name when the archive has none.
     */
    private final String name;

    /**
     * Formatted text such as "12.56M" from ValueUtil.parseK2M, not a byte count.
     */
    private final String size;

    private final String version;

    /**
     * The archive's versionCode; version holds its versionName.
     */
    private final int verCode;

    private final String absolutePath;

    public ApkFileProperty(String packageName, String name, String size, String version, int verCode, String absolutePath) {
        this.packageName = packageName;
        this.name = name;
        this.size = size;
        this.version = version;
        this.verCode = verCode;
        this.absolutePath = absolutePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public int getVerCode() {
        return verCode;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
