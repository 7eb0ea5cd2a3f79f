/*
 * Hands out one ReentrantLock per key from a concurrent map; putIfAbsent makes callers that race
 * on a new key settle on the first lock stored. Entries are dropped only by clear, after which a
 * key gets a new lock.
 */
package com.aliyun.imageload.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 每个Key对应一个可重入锁，相等的Key总是得到同一个锁
 */
public class KeyedLock<K> {
	private final ConcurrentHashMap<K, ReentrantLock> mLocks = new ConcurrentHashMap<K, ReentrantLock>();

	public ReentrantLock getLock(K key) {
		ReentrantLock lock = mLocks.get(key);
		if (lock == null) {
			ReentrantLock newLock = new ReentrantLock();
			lock = mLocks.putIfAbsent(key, newLock);
			if (lock == null) {
				lock = newLock;
			}
		}
		return lock;
	}

	public void clear() {
		mLocks.clear();
	}
}
