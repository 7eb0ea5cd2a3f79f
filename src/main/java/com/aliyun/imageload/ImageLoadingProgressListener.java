/*
 * Callback through which a loader reports how far an image download has progressed, per view and
 * request.
 */
package com.aliyun.imageload;

import android.view.View;

/**
 * 网络下载进度的回调，在主线程中调用
 */
public interface ImageLoadingProgressListener {
	void onProgressUpdate(View view, int current, int total, ImageLoadParam param);
}
