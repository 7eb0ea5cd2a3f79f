/*
 * Declares the app store database, holding AppDownloadingTable and AppInfoHolderTable at schema
 * version 10, with no cursor factory.
 */
package com.yunos.tv.appstore.database;

import android.database.sqlite.SQLiteDatabase;

import com.yunos.tv.as.database.DataSet;
import com.yunos.tv.as.database.DataTable;

import java.util.ArrayList;
import java.util.List;

public final class AppStoreDataSet extends DataSet{
	
	/**
	 * AppInfoHolderTable's methods synchronize on this shared monitor around their table access.
	 */
	public final static Object lock = new Object();

	@Override
	protected SQLiteDatabase.CursorFactory getCursoFactory() {
		return null;
	}

	@Override
	protected List<Class<? extends DataTable>> getDbTables() {
		List<Class<? extends DataTable>> tabList = new ArrayList<Class<? extends DataTable>>();
		tabList.add(AppDownloadingTable.class);
		tabList.add(com.yunos.tv.appstore.database.AppInfoHolderTable.class);
		return tabList;
	}

	@Override
	protected int getVersion() {
		return 10;
	}

}
