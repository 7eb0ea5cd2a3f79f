/*
 * BufferedInputStream that also carries a length given at construction; BaseImageDownloader passes
 * the HTTP content length here.
 */
package com.aliyun.imageload.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * 带内容长度的缓冲输入流（长度未知时为-1）
 */
public class LenBufferedInputStream extends BufferedInputStream {
	private final int mContentLength;

	public LenBufferedInputStream(InputStream in, int bufferSize, int contentLength) {
		super(in, bufferSize);
		mContentLength = contentLength;
	}

	public int getContentLength() {
		return mContentLength;
	}
}
