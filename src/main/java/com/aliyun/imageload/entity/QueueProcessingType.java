/*
 * Only LIFO exists; ThreadPoolManager's default pool info uses it.
 */
package com.aliyun.imageload.entity;

/**
 * 线程池队列的处理顺序
 */
public enum QueueProcessingType {
	LIFO
}
