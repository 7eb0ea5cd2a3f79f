package com.aliyun.imageload.entity;

import android.view.View;
import android.widget.ImageView;

/**
 * View显示图片的缩放方式：完整放在View内，或铺满View后裁剪
 */
public enum ViewScaleType {
	FIT_INSIDE, CROP;

	/**
	 * FIT_* 和 CENTER_INSIDE 的 ImageView 为 FIT_INSIDE，其余（包括非 ImageView 的背景）为 CROP
	 */
	public static ViewScaleType fromImageView(View view) {
		if (view instanceof ImageView) {
			switch (((ImageView) view).getScaleType()) {
			case FIT_CENTER:
			case FIT_XY:
			case FIT_START:
			case FIT_END:
			case CENTER_INSIDE:
				return FIT_INSIDE;
			default:
				return CROP;
			}
		}
		return CROP;
	}
}
