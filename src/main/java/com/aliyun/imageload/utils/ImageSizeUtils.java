/*
 * Works out the size an image should be decoded to for a view, and the float factor that fits a
 * source inside a target or fills it.
 */
package com.aliyun.imageload.utils;

import android.view.View;
import android.view.ViewGroup;

import com.aliyun.imageload.entity.ImageSize;
import com.aliyun.imageload.entity.ViewScaleType;

/**
 * 目标大小和缩放比例的计算
 */
public class ImageSizeUtils {

	/**
	 * View的实际大小，未测量时取LayoutParams中的固定大小，再没有时取屏幕大小。view可为null。
	 */
	public static ImageSize defineTargetSizeForView(View view) {
		int width = 0;
		int height = 0;
		if (view != null) {
			width = view.getWidth();
			height = view.getHeight();
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null) {
				if (width <= 0) {
					// LayoutParams may hold MATCH_PARENT or WRAP_CONTENT, which are negative, so
					// those sides fall back to the screen size below.
					width = params.width;
				}
				if (height <= 0) {
					height = params.height;
				}
			}
		}
		ImageSize max = ImageSize.getDefaultMaxSize();
		return new ImageSize(width > 0 ? width : max.width, height > 0 ? height : max.height);
	}

	/**
	 * 把srcSize缩放到targetSize的比例：FIT_INSIDE 完整放入目标，CROP 铺满目标。stretch为false时不放大。
	 */
	public static float computeImageScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean stretch) {
		if (srcSize.width <= 0 || srcSize.height <= 0 || targetSize.width <= 0 || targetSize.height <= 0) {
			return 1f;
		}
		float widthScale = (float) targetSize.width / srcSize.width;
		float heightScale = (float) targetSize.height / srcSize.height;
		// Example: a 1000x500 source with a 200x200 target gives ratios 0.2 and 0.4; FIT_INSIDE
		// takes 0.2 (200x100) and CROP takes 0.4 (400x200).
		float scale = viewScaleType == ViewScaleType.FIT_INSIDE ? Math.min(widthScale, heightScale) : Math.max(widthScale, heightScale);
		// Without stretch a factor above 1 is capped, so small images keep their size.
		if (!stretch && scale > 1f) {
			scale = 1f;
		}
		return scale;
	}
}
