/*
 * Keeps one process-wide registry of DataSet instances keyed by their class and serializes writes
 * per database. getDataset creates and opens a DataSet on first use, or again when its file has
 * gone from the databases directory. updateDataTable uses getDataset, then marks the table's
 * database busy in opeatorTable, writes, and clears the mark. The file check is built from the
 * path given to setApplicationPath, so that path must be set before a registered dataset is looked
 * up again.
 */
package com.yunos.tv.as.database;

import android.content.Context;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.as.lib.ObjectUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * 数据库访问队列
 */
final class DataBaseVisitQueue {

	/**
	 * Lock object guarding creation of the single instance.
	 */
	private static Object obj = new Object();

	private static DataBaseVisitQueue queue;

	private Context context;

	private String applicationPath;

	private Map<Class<? extends DataSet>, DataSet> databases = new HashMap<Class<? extends DataSet>, DataSet>();

	/**
	 * Classes of databases with a write in progress; synchronizedDataTable adds a class and
	 * updateDataTable removes it.
	 */
	Set<Class<? extends DataSet>> opeatorTable = new HashSet<Class<? extends DataSet>>();

	/*
	 * 单实例
	 */
	private DataBaseVisitQueue() {

	}

	public static DataBaseVisitQueue instance() {
		synchronized (obj) {
			if (queue == null)
				queue = new DataBaseVisitQueue();
		}
		return queue;
	}

	/*
	 * 设置数据库访问路径
	 */
	public void setApplicationPath(String path) {
		this.applicationPath = path;
	}

	/*
	 * 从库中获取
	 */
	public DataSet getDataset(
			final Class<? extends DataSet> dbClass) throws DatabaseErrorException {
		// A cached dataset counts only while its file exists, so a deleted database file leads to
		// a new instance and create call that replaces the map entry.
		if (!hasDataset(dbClass)) {
			synchronized (this) {
				DataSet db = (DataSet) ObjectUtil.newInstance(dbClass);
				if (db == null)
					throw new DatabaseErrorException(getClass(),
							"can not create database",
							null);
				// The context is fetched once; until the application object exists, the thread
				// polls every 5 ms.
				if (context == null) {
					while (ASApplication.getInstance() == null) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}
					}
					context = ASApplication.getInstance()
							.getApplicationContext();
				}
				db.create(context, db.getDbName(), db.getCursoFactory(),
						db.getVersion());
				this.databases.put(dbClass, db);
			}
		}
		return this.databases.get(dbClass);

	}

	private boolean hasDataset(final Class<? extends DataSet> dbClass) {
		if (databases.containsKey(dbClass)) {
			// The file checked is <applicationPath>/databases/<dbName>, the same name
			// DataSet.getDbName builds.
			File dbFile = new File(applicationPath + File.separator
					+ "databases" + File.separator
					+ databases.get(dbClass).getDbName());
			return dbFile.exists();
		} else {
			return false;
		}
	}

	private void synchronizedDataTable(final DataTable dt)
			throws DatabaseErrorException {
		synchronized (this) {
			// While another write holds this database, waits in 2 ms steps, then claims it; the
			// wait runs while holding the lock on this queue.
			if (this.opeatorTable.contains(dt.getDatabase()))
				while (true) {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
					}
					if (!this.opeatorTable.contains(dt.getDatabase()))
						break;
				}
			this.opeatorTable.add(dt.getDatabase());
		}
	}

	/**
	 * Order: make sure the dataset exists, mark its database busy, write the table, then clear the
	 * busy mark, also when the write throws.
	 */
	public void updateDataTable(final DataTable dt) throws DatabaseErrorException {

		this.getDataset(dt.getDatabase());
		this.synchronizedDataTable(dt);
		try {
			dt.writeDatabase();
		} finally {
			this.opeatorTable.remove(dt.getDatabase());
		}
	}


}
