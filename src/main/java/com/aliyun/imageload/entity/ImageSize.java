/*
 * Mutable width and height pair, plus a process-wide screen size captured by init and returned as
 * a fresh copy by getDefaultMaxSize; before init runs, that default is 0x0.
 */
package com.aliyun.imageload.entity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 图片或目标的宽高
 */
public class ImageSize {
	private static int sMaxWidth;
	private static int sMaxHeight;

	public int width;
	public int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * 记录屏幕大小，作为无法得知View大小时的默认目标大小
	 */
	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		sMaxWidth = dm.widthPixels;
		sMaxHeight = dm.heightPixels;
	}

	public static ImageSize getDefaultMaxSize() {
		return new ImageSize(sMaxWidth, sMaxHeight);
	}

	@Override
	public String toString() {
		// Formats as "800x600", as used in the decoder's log line.
		return width + "x" + height;
	}
}
