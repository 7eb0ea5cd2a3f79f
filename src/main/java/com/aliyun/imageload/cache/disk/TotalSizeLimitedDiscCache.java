/*
 * Tracks the files of one directory in an access-ordered LinkedHashMap of file to length, plus a
 * running byte total; put records a file that was already written and deletes the least recently
 * used other files until the total fits the limit. The constructor seeds the map from the
 * directory sorted by modification time, oldest first, so files left from earlier runs become
 * eviction candidates in age order. Every method is synchronized on the instance.
 */
package com.aliyun.imageload.cache.disk;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 限制总大小的磁盘缓存，超出时按最近使用顺序删除最旧的文件
 */
public class TotalSizeLimitedDiscCache implements DiscCacheAware {
	private final File cacheDir;
	private final long sizeLimit;
	private long cacheSize;
	/** 文件 -> 大小，按访问顺序排列 */
	private final LinkedHashMap<File, Long> files = new LinkedHashMap<File, Long>(16, 0.75f, true);

	public TotalSizeLimitedDiscCache(File cacheDir, long sizeLimit) {
		this.cacheDir = cacheDir;
		this.sizeLimit = sizeLimit;
		// listFiles returns null when the directory is missing or unreadable, and the cache then
		// starts empty.
		File[] cached = cacheDir.listFiles();
		if (cached != null) {
			Arrays.sort(cached, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			for (File f : cached) {
				files.put(f, f.length());
				cacheSize += f.length();
			}
		}
	}

	public File getDirectory() {
		return cacheDir;
	}

	public long getSizeLimit() {
		return sizeLimit;
	}

	@Override
	public synchronized File get(String fileName) {
		File file = new File(cacheDir, fileName);
		// In an access-ordered map a lookup moves the entry to the tail; a name that is not
		// tracked yet is left alone.
		files.get(file); // 标记为最近使用
		return file;
	}

	@Override
	public synchronized void put(String key, File file) {
		long length = file.length();
		// Stamping the time makes the file sort as newest when a later constructor rescans the
		// directory.
		file.setLastModified(System.currentTimeMillis());
		Long old = files.put(file, length);
		// Re-putting a tracked file adds only the difference: an old length of 100 and a new one
		// of 150 raise the total by 50.
		cacheSize += length - (old != null ? old : 0);
		Iterator<Map.Entry<File, Long>> it = files.entrySet().iterator();
		while (cacheSize > sizeLimit && it.hasNext()) {
			Map.Entry<File, Long> eldest = it.next();
			// The file just put is skipped, so it survives even on its own: with a 1000-byte limit
			// and a 1200-byte file, every other file is deleted and the total stays 1200.
			if (eldest.getKey().equals(file)) {
				continue;
			}
			eldest.getKey().delete();
			cacheSize -= eldest.getValue();
			it.remove();
		}
	}

	@Override
	public synchronized void clear() {
		// Deletes every file found in the directory, tracked or not, then resets the bookkeeping.
		File[] cached = cacheDir.listFiles();
		if (cached != null) {
			for (File f : cached) {
				f.delete();
			}
		}
		files.clear();
		cacheSize = 0;
	}
}
