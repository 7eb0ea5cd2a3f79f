package com.yunos.tv.as.net.download.c;

import com.yunos.tv.as.net.exception.DataErrorEnum;

/**
 * 下载状态回调. Called from the download threads; the key is the one given to DownloadManager.start.
 */
public interface IDownloadListener {

    void downloadWait(Object key, DownloadRequest request);

    void downloadStart(Object key, DownloadRequest request);

    void downloadProgress(Object key, DownloadRequest request, int progress);

    void downloadPause(Object key, DownloadRequest request);

    void downloadFinish(Object key, DownloadRequest request);

    void downloadCancel(Object key, DownloadRequest request);

    void downloadError(Object key, DownloadRequest request, DataErrorEnum error);
}
