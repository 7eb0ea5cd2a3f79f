/*
 * Lazy singleton whose run method, executed on its own thread, names that thread, raises its
 * priority, prepares a Looper if needed and blocks in Looper.loop. getDataTable looks up a DataSet
 * through DataBaseVisitQueue and returns one of its tables, or null if the lookup fails.
 */
package com.yunos.tv.as.database;

import android.os.Looper;

public final class DbManager implements Runnable {
    private static DbManager manager;
    private Looper looper;
    private static final String THREAD_NAME = "DatabasesListener";

    protected DbManager() {
    }

    public static DbManager instance() {
        if (manager == null) {
            manager = new DbManager();
        }
        // Each call also makes sure the visit queue exists.
        DataBaseVisitQueue.instance();
        return manager;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(THREAD_NAME);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        looper = Looper.myLooper();
        if (looper == null) {
            Looper.prepare();
            looper = Looper.myLooper();
        }
        synchronized (this) {
        }
        Looper.loop();
    }

    public DataTable getDataTable(Class<? extends DataSet> setClass, Class<? extends DataTable> tbClass) {
        synchronized (this) {
            DataTable table = null;
            try {
                DataSet set = DataBaseVisitQueue.instance().getDataset(setClass);
                table = set.getTable(tbClass);
            } catch (DatabaseErrorException e) {
            }
            return table;
        }
    }
}
