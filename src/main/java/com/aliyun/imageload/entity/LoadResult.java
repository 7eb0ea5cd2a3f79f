/*
 * Mutable holder handed to onLoadComplete, filled in field by field.
 */
package com.aliyun.imageload.entity;

import android.graphics.Bitmap;

/**
 * 加载结果
 */
public class LoadResult {
	public Bitmap bitmap;
	public ImageLoadType imageLoadType;
	/** Gif方式加载时的本地文件路径 */
	public String filePath;
}
