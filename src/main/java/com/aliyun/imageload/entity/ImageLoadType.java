/*
 * Source reported in LoadResult.imageLoadType: memory, disk, processed-image disk, network.
 */
package com.aliyun.imageload.entity;

/**
 * 回调给调用者的图片来源
 */
public enum ImageLoadType {
	memory, disk, work_disk, network
}
