/*
 * Copies streams in chunks with a progress callback after each chunk that can cancel the copy, and
 * offers a process-wide switch that turns off HTTP keep-alive on platform versions before Froyo.
 */
package com.aliyun.imageload.utils;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流的复制
 */
public class ImageIoUtils {

	public interface CopyListener {
		/**
		 * @return false 时中止复制
		 */
		boolean onBytesCopied(int current, int total);
	}

	/**
	 * Froyo之前的HttpURLConnection复用连接有问题，关掉keep-alive
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * 复制整个输入流，每块之后通知listener
	 * @return false 表示被listener中止
	 */
	public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener, int bufferSize, int total) throws IOException {
		byte[] bytes = new byte[bufferSize];
		int current = 0;
		int count;
		// Each read takes up to bufferSize bytes; current is the running total, while total is
		// passed to the listener unchanged, for example -1 when the length is unknown.
		while ((count = is.read(bytes, 0, bufferSize)) != -1) {
			os.write(bytes, 0, count);
			current += count;
			if (listener != null && !listener.onBytesCopied(current, total)) {
				// On cancel the output is not flushed, so cleaning up the partial output is left
				// to the caller.
				return false;
			}
		}
		os.flush();
		return true;
	}
}
