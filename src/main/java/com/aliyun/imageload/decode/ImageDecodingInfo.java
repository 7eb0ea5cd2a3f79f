/*
 * Immutable bundle of inputs for ImageDecoder.decode: the key only labels log lines, uri and
 * scheme choose the downloader stream, the view scale type drives sample size and exact scaling,
 * and the param supplies decode options.
 */
package com.aliyun.imageload.decode;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.download.BaseImageDownloader;
import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.entity.ViewScaleType;

/**
 * 一次解码需要的信息
 */
public class ImageDecodingInfo {
	final String memCacheKey;
	final String uri;
	final ViewScaleType viewScaleType;
	final BaseImageDownloader downloader;
	final ImageLoadParam param;
	final ImageScheme scheme;

	public ImageDecodingInfo(String memCacheKey, String uri, ViewScaleType viewScaleType, BaseImageDownloader downloader, ImageLoadParam param, ImageScheme scheme) {
		this.memCacheKey = memCacheKey;
		this.uri = uri;
		this.viewScaleType = viewScaleType;
		this.downloader = downloader;
		this.param = param;
		this.scheme = scheme;
	}
}
