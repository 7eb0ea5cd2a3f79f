package com.aliyun.imageload.cache.disk;

import java.io.File;

/**
 * 磁盘缓存。调用者在实例上同步。
 */
public interface DiscCacheAware {

	/**
	 * @param fileName 已生成的缓存文件名
	 * @return 缓存目录中的文件，不为null（文件可能不存在）
	 */
	File get(String fileName);

	/**
	 * 登记一个已写好的缓存文件，超出容量时删除最久未用的文件
	 * @param key 来源地址，只用于说明
	 */
	void put(String key, File file);

	void clear();
}
