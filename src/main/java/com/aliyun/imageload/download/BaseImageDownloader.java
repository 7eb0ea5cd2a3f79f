/*
 * Opens an InputStream for an image address according to its ImageScheme: HTTP through
 * HttpURLConnection with redirects followed by hand, files by path, content URIs through the
 * ContentResolver, and assets and raw resources after an optional prefix is removed. The caller
 * owns the returned stream and must close it. Subclasses can override createConnection to change
 * how HTTP connections are set up.
 */
package com.aliyun.imageload.download;

import android.content.Context;
import android.net.Uri;

import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.utils.LenBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 按地址类型打开图片的输入流
 */
public class BaseImageDownloader {
	/**
	 * Connect timeout of 5 seconds; the read timeout below is 20 seconds, both in milliseconds.
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000;
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000;
	protected static final int BUFFER_SIZE = 32 * 1024;
	protected static final int MAX_REDIRECT_COUNT = 5;

	private static final String DRAWABLE_PREFIX = "drawable://";
	private static final String ASSETS_PREFIX = "assets://";

	protected final Context context;

	public BaseImageDownloader(Context context) {
		this.context = context;
	}

	/**
	 * @return HTTP时为带内容长度的 {@link LenBufferedInputStream}，服务器的回应不是2xx时为null
	 */
	public InputStream getStream(String uri, ImageScheme scheme) throws IOException {
		switch (scheme) {
		case HTTP:
			return getStreamFromNetwork(uri);
		case FILE:
			return new FileInputStream(uri);
		case CONTENT:
			return context.getContentResolver().openInputStream(Uri.parse(uri));
		case ASSETS:
			return context.getAssets().open(removePrefix(uri, ASSETS_PREFIX));
		case DRAWABLE:
			return context.getResources().openRawResource(Integer.parseInt(removePrefix(uri, DRAWABLE_PREFIX)));
		default:
			throw new IllegalArgumentException("unsupported scheme " + scheme + ": " + uri);
		}
	}

	/**
	 * HttpURLConnection 不跟随 http 与 https 之间的重定向，这里自己跟随
	 */
	protected InputStream getStreamFromNetwork(String url) throws IOException {
		HttpURLConnection conn = createConnection(url);
		int redirectCount = 0;
		// getResponseCode sends the request; at most 5 redirects are followed, and a 6th 3xx reply
		// leaves the loop and then fails the 2xx check below.
		while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (location == null) {
				return null;
			}
			// The Location value is resolved against the current URL, so relative redirects work.
			conn = createConnection(new URL(conn.getURL(), location).toString());
			redirectCount++;
		}
		// Any final non-2xx reply yields null instead of an exception.
		if (conn.getResponseCode() / 100 != 2) {
			conn.disconnect();
			return null;
		}
		// getContentLength is -1 when the server sends no length, and that value is carried on the
		// stream as is.
		return new LenBufferedInputStream(conn.getInputStream(), BUFFER_SIZE, conn.getContentLength());
	}

	protected HttpURLConnection createConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
		conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
		return conn;
	}

	private static String removePrefix(String uri, String prefix) {
		// Removes the prefix only when present, so plain paths and ids pass through unchanged.
		return uri.startsWith(prefix) ? uri.substring(prefix.length()) : uri;
	}
}
