package com.aliyun.imageload.entity;

/**
 * 加载参数，ordinal() 是内存缓存Key的前缀
 */
public enum ImageArg {
	normal
}
