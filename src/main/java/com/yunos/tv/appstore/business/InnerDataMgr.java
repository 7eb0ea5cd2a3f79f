/*
 * Provides one background thread with its own Looper and posts runnables to it, so tasks run one
 * by one in post order, or after their delay. The singleton is created lazily, and its constructor
 * blocks until the worker thread has built its Handler.
 */
package com.yunos.tv.appstore.business;

import android.os.Handler;
import android.os.Looper;

public class InnerDataMgr {
    private static InnerDataMgr instance;

    private Handler mInnerTaskHandler;
    private Thread mThread;

    /**
     * Synchronized so that only one instance, and therefore one worker thread, is ever created.
     */
    public static synchronized InnerDataMgr getInstance() {
        if (instance == null) {
            instance = new InnerDataMgr();
        }
        return instance;
    }

    private InnerDataMgr() {
        if (mInnerTaskHandler == null) {
            createHandler();
        }
    }

    public void postTask(Runnable task) {
        if (mInnerTaskHandler != null) {
            mInnerTaskHandler.post(task);
        }
    }

    public void postTaskDelayed(Runnable task, long time) {
        if (mInnerTaskHandler != null) {
            mInnerTaskHandler.postDelayed(task, time);
        }
    }

    private void createHandler() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("com.yunos.tv.appstore-inner.data");
                Looper.prepare();// 创建Looper对象
                // The Handler is created and published under the thread's monitor. notifyAll wakes
                // the constructor before Looper.loop starts processing.
                synchronized (mThread) {
                    mInnerTaskHandler = new Handler();
                    mThread.notifyAll();
                }
                Looper.loop();
            }
        });
        mThread.start();

        // 等待工作线程创建Handler
        synchronized (mThread) {
            // The loop also covers a Handler set before wait is reached, and spurious wakeups. An
            // interrupt is only logged, and waiting goes on.
            while (mInnerTaskHandler == null) {
                try {
                    mThread.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
