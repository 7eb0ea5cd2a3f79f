/*
 * Constants naming each cache layer or source scheme an image came from.
 */
package com.aliyun.imageload.entity;

/**
 * 图片的实际来源（任务内部使用）
 */
public enum BackLoadType {
	from_mem, from_asset_cache, from_work_disk, from_http_disk, from_network, from_file, from_assets, from_drawable, from_content
}
