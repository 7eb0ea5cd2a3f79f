package com.yunos.tv.as.net.download.c;

import com.yunos.tv.as.lib.ValueUtil;

/**
 * 下载请求: one remote file, saved as the first fitting local candidate (written to "<candidate>.tmp"
 * first, renamed when complete).
 */
public class DownloadRequest {

    private final String name;

    private final String remoteUri;

    private final String[] localUriCandidates;

    private final String packageName;

    /**
     * MD5 (32 hex) or SHA-1 (40 hex) of the file; blank skips the check.
     */
    private final String md5;

    private final long requestTime = System.currentTimeMillis();

    private volatile int progress;

    private volatile long totalSize;

    private volatile String localUri;

    public DownloadRequest(String name, String remoteUri, String[] localUriCandidates, String packageName, String md5) {
        this.name = name;
        this.remoteUri = remoteUri;
        this.localUriCandidates = localUriCandidates;
        this.packageName = packageName;
        this.md5 = md5;
    }

    public String getName() {
        return name;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String[] getLocalUriCandidates() {
        return localUriCandidates;
    }

    public String getPkName() {
        return packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMd5() {
        return md5;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * The total size as text, "" while unknown.
     */
    public String getSizeShow() {
        return totalSize > 0 ? ValueUtil.parseK2M(totalSize) : "";
    }

    public String getLocalUri() {
        return localUri;
    }

    void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    @Override
    public String toString() {
        return "DownloadRequest{" + packageName + ", " + remoteUri + ", progress=" + progress + "}";
    }
}
