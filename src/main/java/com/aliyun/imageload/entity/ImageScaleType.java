package com.aliyun.imageload.entity;

/**
 * 解码时的缩放方式
 */
public enum ImageScaleType {
	/** 只按整数 inSampleSize 缩小，结果不小于目标大小 */
	IN_SAMPLE_INT,
	/** 先按 inSampleSize 缩小，再精确缩小到目标大小 */
	EXACTLY
}
