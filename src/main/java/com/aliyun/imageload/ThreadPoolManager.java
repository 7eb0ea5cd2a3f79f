/*
 * Keeps one fixed-size ThreadPoolExecutor per integer id in a SparseArray, creating it lazily on
 * first request or after it was shut down. Settings come from the ThreadPoolInfo passed in when it
 * names a queue type, otherwise from the default info. Every pool queues work in a deque that runs
 * the newest task first, and its threads are named after the pool id with a running number.
 * Lookup, creation and shutdown are synchronized on the manager, so concurrent callers asking for
 * the same id share one executor.
 */
package com.aliyun.imageload;

import android.util.SparseArray;

import com.aliyun.imageload.entity.QueueProcessingType;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按id管理加载图片的线程池，id为0的是默认线程池
 */
public class ThreadPoolManager {
	private static final int DEFAULT_THREAD_COUNT = 3;

	/**
	 * Default settings: 3 threads, one step below normal priority, newest task first.
	 */
	private ThreadPoolInfo mDefaultPoolInfo = new ThreadPoolInfo(0, DEFAULT_THREAD_COUNT, Thread.NORM_PRIORITY - 1, QueueProcessingType.LIFO);
	private final SparseArray<ThreadPoolExecutor> mPools = new SparseArray<ThreadPoolExecutor>();

	public void setDefaultPoolInfo(ThreadPoolInfo info) {
		mDefaultPoolInfo = info;
	}

	/**
	 * 取id对应的线程池，没有时创建：只带id的info使用默认线程池的设置
	 */
	public synchronized ThreadPoolExecutor getThreadPool(ThreadPoolInfo info) {
		ThreadPoolExecutor executor = mPools.get(info.id);
		// A pool that was shut down earlier is replaced by a fresh one instead of being handed out
		// again.
		if (executor == null || executor.isShutdown()) {
			// An info built with only an id has a null queueType, so it inherits thread count and
			// priority from the default info while the id still comes from the request.
			ThreadPoolInfo cfg = info.queueType != null ? info : mDefaultPoolInfo;
			// A zero or negative thread count falls back to 3.
			int count = cfg.threadCount > 0 ? cfg.threadCount : DEFAULT_THREAD_COUNT;
			// Core and maximum sizes are equal and the deque is unbounded, so the pool stays at
			// count threads and extra tasks wait in the queue.
			executor = new ThreadPoolExecutor(count, count, 0L, TimeUnit.MILLISECONDS, new LIFOBlockingDeque(), new PriorityThreadFactory(info.id, cfg.priority));
			mPools.put(info.id, executor);
		}
		return executor;
	}

	public synchronized void shutdownThreadPool(int id) {
		ThreadPoolExecutor executor = mPools.get(id);
		if (executor != null) {
			// shutdownNow interrupts running tasks and drops queued ones; removing the entry lets
			// the next getThreadPool for this id build a new pool.
			executor.shutdownNow();
			mPools.remove(id);
		}
	}

	/**
	 * 线程池的id、线程数、线程优先级和队列处理顺序
	 */
	public static class ThreadPoolInfo {
		final int id;
		int threadCount;
		int priority;
		QueueProcessingType queueType;

		public ThreadPoolInfo(int id) {
			this.id = id;
		}

		public ThreadPoolInfo(int id, int threadCount, int priority, QueueProcessingType queueType) {
			this.id = id;
			this.threadCount = threadCount;
			this.priority = priority;
			this.queueType = queueType;
		}
	}

	/** 新任务插到队首，最后提交的先执行 */
	private static class LIFOBlockingDeque extends LinkedBlockingDeque<Runnable> {
		@Override
		public boolean offer(Runnable r) {
			// ThreadPoolExecutor.execute enqueues through offer, so inserting at the head makes
			// worker threads take the most recently submitted task first.
			return super.offerFirst(r);
		}
	}

	private static class PriorityThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final int poolId;
		private final int priority;

		PriorityThreadFactory(int poolId, int priority) {
			this.poolId = poolId;
			this.priority = priority;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Produces names such as imageload-pool-0-thread-1; the counter belongs to this
			// factory, so a recreated pool numbers its threads from 1 again.
			Thread t = new Thread(r, "imageload-pool-" + poolId + "-thread-" + threadNumber.getAndIncrement());
			t.setPriority(priority);
			return t;
		}
	}
}
