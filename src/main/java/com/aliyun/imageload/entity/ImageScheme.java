package com.aliyun.imageload.entity;

/**
 * 图片地址的类型
 */
public enum ImageScheme {
	/** http:// 或 https:// */
	HTTP,
	/** 本地文件的绝对路径 */
	FILE,
	/** 资源id，可带 "drawable://" 前缀 */
	DRAWABLE,
	/** assets 中的路径，可带 "assets://" 前缀 */
	ASSETS,
	/** content:// */
	CONTENT
}
