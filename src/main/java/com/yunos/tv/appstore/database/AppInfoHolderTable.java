/*
 * Keeps per-package app metadata (name, game flag, category, icon, type code, peripherals, buy
 * key) in the AppNameHolderRecord table and answers lookups over it. Each query is built as SQL
 * text, with every package name and category code passed through escapeSql, and run on the
 * DataTable that DbManager returns for AppStoreDataSet. Edits are made on the selected DataRow and
 * then written with update(). All database work runs inside synchronized(AppStoreDataSet.lock), so
 * callers on several threads take turns on the shared table. The list queries either read this
 * table alone or left-join it onto the appInstalled table and sort by that table's openCount.
 */
package com.yunos.tv.appstore.database;

import com.yunos.tv.appstore.business.AppTypeEnum;
import com.yunos.tv.as.database.DataColumn;
import com.yunos.tv.as.database.DataColumnTypeEnum;
import com.yunos.tv.as.database.DataRow;
import com.yunos.tv.as.database.DataSet;
import com.yunos.tv.as.database.DataTable;
import com.yunos.tv.as.database.DbManager;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppInfoHolderTable extends DataTable {

	public static final String TABLE_NAME = "AppNameHolderRecord";
	public static final String COL_ID = "id";
	public static final String COL_PACKAGNAME = "packagename";
	public static final String COL_APPNAME = "appName";
	public static final String COL_ISGAME = "isGame";
	public static final String COL_CATCODE = "catCode";	
	public static final String COL_CATNAME = "catName";
	public static final String COL_ICON_URL = "iconUrl";
	public static final String COL_APPTYPE = "appType";
	public static final String COL_PERIPHERALS = "peripherals";
	public static final String COL_PERIPHERALS_BUYKEY = "peripheralsBuyKey";

	@Override
	protected void onCreateColumns(ArrayList<DataColumn> target) {
		// id and appType are the integer columns; isGame is stored as text, so callers pass and
		// read it as a string.
		target.add(new DataColumn(COL_ID,DataColumnTypeEnum.COL_INT));
		target.add(new DataColumn(COL_PACKAGNAME,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_APPNAME,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_ISGAME,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_CATCODE,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_CATNAME,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_ICON_URL,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_APPTYPE,DataColumnTypeEnum.COL_INT));
		target.add(new DataColumn(COL_PERIPHERALS,DataColumnTypeEnum.COL_TEXT));
		target.add(new DataColumn(COL_PERIPHERALS_BUYKEY,DataColumnTypeEnum.COL_TEXT));
	}

	@Override
	protected String getKeyFields() {
		// Rows are keyed by id. The methods here look rows up by package name instead, and where
		// several match they use only the first returned row.
		return COL_ID;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected Class<? extends DataSet> getDatabase() {
		return AppStoreDataSet.class;
	}

	// 转义单引号，避免包名拼接进SQL语句时被注入
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside the quoted SQL literal. For example,
		// a'b becomes a''b and is appended as 'a''b'.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Inserts or updates the row for pkName. A blank package name or app name makes the call
	 * return without touching the database.
	 */
	public static void replace(String pkName,String appName
			,String isGame
			,String catCode
			,String catName
			,String iconUrl
			,AppTypeEnum appTypeEnum,String peripherals, String buykey) {
		if (StringUtil.isBlank(pkName) || StringUtil.isBlank(appName))
			return;
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(TABLE_NAME);
			sql.append(" where ");
			sql.append(COL_PACKAGNAME);
			sql.append("='");
			sql.append(escapeSql(pkName));
			sql.append("'");
			tb.select(sql.toString());
			// A null type is stored as APP's code in both the update and the insert branch.
			if(appTypeEnum == null){
				appTypeEnum = AppTypeEnum.APP;
			}
			// Only the first matching row is edited. appName is always overwritten, while isGame,
			// the category fields, the icon and the buy key keep their old values when passed
			// null.
			if (tb.getRowsCount() > 0) {
				DataRow row = tb.getRows().get(0);
				row.edit();
				row.setValueAt(COL_APPNAME, appName);
				row.setValueAtIfNotNull(COL_ISGAME, isGame);
				row.setValueAtIfNotNull(COL_CATCODE, catCode);
				row.setValueAtIfNotNull(COL_CATNAME, catName);
				row.setValueAtIfNotNull(COL_ICON_URL, iconUrl);
				
				// peripherals is mapped to an empty string before the null check, so a null here
				// clears the stored value on update, whereas the insert branch stores null.
				row.setValueAtIfNotNull(COL_PERIPHERALS, peripherals == null ? "" : peripherals);
				row.setValueAtIfNotNull(COL_APPTYPE, appTypeEnum.getCode());
				row.setValueAtIfNotNull(COL_PERIPHERALS_BUYKEY, buykey);
				tb.update();
			} else {
				// The new row is added to the table before its values are set. pkName is written
				// only in this branch, and update() then inserts the row.
				DataRow row = tb.newRow();
				tb.addRow(row);
				row.setValueAt(COL_PACKAGNAME, pkName);
				row.setValueAt(COL_APPNAME, appName);
				row.setValueAt(COL_ISGAME, isGame);
				row.setValueAt(COL_CATCODE, catCode);
				row.setValueAt(COL_CATNAME, catName);
				row.setValueAt(COL_ICON_URL, iconUrl);
				row.setValueAt(COL_PERIPHERALS, peripherals);
				row.setValueAt(COL_PERIPHERALS_BUYKEY, buykey);
				row.setValueAt(COL_APPTYPE, appTypeEnum.getCode());
				tb.update();
			}
		}
	}
	
	/**
	 * Returns null both when no row matches the package name and when the stored appName is null.
	 */
	public static String getAppName(String packageName) {
		DataRow row = getRecord(packageName);
		String appName = null;
		if(row != null) {
			appName = (String) row.getValueAt(COL_APPNAME);
		}
		return appName;
	}
	
	/**
	 * Looks up the exact package name and returns the first matching row, or null when there is
	 * none.
	 */
	public static DataRow getRecord(String packageName) {
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(TABLE_NAME);
			sql.append(" where ");
			sql.append(COL_PACKAGNAME);
			sql.append("='");
			sql.append(escapeSql(packageName));
			sql.append("'");
			logd("getRecord  ============== >");
			tb.select(sql.toString());
			DataRow row = null;
			if (tb.getRowsCount() > 0) {
				row = tb.getRows().get(0);
				
				logd("getRecord  ============== >"+row);
			}
			return row;
		}
	}
	/**
	 * With no matching row the result is APP. Otherwise the stored integer appType is mapped back
	 * through AppTypeEnum.getByCode.
	 */
	public static AppTypeEnum getAppType(String packageName) {
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(TABLE_NAME);
			sql.append(" where ");
			sql.append(COL_PACKAGNAME);
			sql.append("='");
			sql.append(escapeSql(packageName));
			sql.append("'");
			logd("getAppType  ============== >");
			tb.select(sql.toString());
			AppTypeEnum type = AppTypeEnum.APP;
			if (tb.getRowsCount() > 0) {
				DataRow row = tb.getRows().get(0);
				int aptype= row.getIntValue(COL_APPTYPE);
				logd("getAppType  ============== >"+aptype);
				type = AppTypeEnum.getByCode(aptype);
			}
			return type;
		}
	}
	
	/**
	 * Selects every row without a filter and returns the table's row list.
	 */
	public static List<DataRow> getRecord() {
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(TABLE_NAME);
			tb.select(sql.toString());
			return tb.getRows();
		}
	}
	
	/**
	 * 获取指定包名列表中游戏或非游戏应用的数量，catCode不为空时按分类统计
	 * @param packages 应用包名列表
	 * @param appTypeEnum 应用类型的枚举 为GAME时统计游戏，否则统计非游戏应用
	 * @param catCode 分类编码
	 */
	public static int getTypeAppCount(Set<String> packages, AppTypeEnum appTypeEnum,String catCode) {
		// count is the size of packages. It sets where the commas go and, in the non-game case, is
		// the total that the game rows are subtracted from.
		int count = packages.size();
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select ").append(TABLE_NAME).append(".").append(COL_PACKAGNAME);
			sql.append(" from ");
			sql.append(TABLE_NAME);
			sql.append(" ");
			sql.append("where ");
			sql.append(TABLE_NAME).append(".").append(COL_PACKAGNAME);
			sql.append(" in (");
			int i = 0;
			// The i<count-1 test puts a comma after each quoted name except the last, so {a, b}
			// gives 'a','b'.
			for (String pkName : packages) {
				sql.append("'"+escapeSql(pkName)+"'");
				if (i<count-1) {
					sql.append(",");
				}
				i++;
			}
			int result = 0;
			// Without a category, only rows whose appType equals GAME's code are counted. For any
			// other appTypeEnum the answer is count minus that number, so packages with no row
			// here count as non-game. Example: 5 packages, 2 game rows and APP requested gives 5 -
			// 2 = 3.
			if(StringUtil.isBlank(catCode)){
				sql.append(")");
				sql.append(" and ");
				sql.append(COL_APPTYPE).append("=").append(AppTypeEnum.GAME.getCode());
				tb.select(sql.toString());
				result = tb.getRowsCount();
				if(appTypeEnum != AppTypeEnum.GAME){
					result = count - result;
				}
			}else{
				sql.append(")");
				sql.append(" and ");
				sql.append(COL_CATCODE).append("='").append(escapeSql(catCode)).append("'");
				tb.select(sql.toString());
				result = tb.getRowsCount();
			}
			return result;
		}
	}

	/**
	 * 获取指定包名列表中属于某分类的应用数量
	 * @param packages 应用包名列表
	 * @param catCode 分类编码
	 */
	public static int getTypeAppCount(Set<String> packages, String catCode) {
		// Uses the same package list as the three-argument overload but filters only by catCode.
		// Packages with no row here are not counted.
		int count = packages.size();
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select ").append(TABLE_NAME).append(".").append(COL_PACKAGNAME);
			sql.append(" from ");
			sql.append(TABLE_NAME);
			sql.append(" ");
			sql.append("where ");
			sql.append(TABLE_NAME).append(".").append(COL_PACKAGNAME);
			sql.append(" in (");
			int i = 0;
			for (String pkName : packages) {
				sql.append("'"+escapeSql(pkName)+"'");
				if (i<count-1) {
					sql.append(",");
				}
				i++;
			}
			sql.append(")");
			sql.append(" and ");
			sql.append(COL_CATCODE).append("='").append(escapeSql(catCode)).append("'");
			tb.select(sql.toString());
			return tb.getRowsCount();
		}
	}
	
	public static List<DataRow> getRecord(Set<String> packages, 
			AppTypeEnum appTypeEnum ,String catCode) {
		int count = packages.size();
		// An empty set returns a new empty list before the lock is taken, so no query with an
		// empty in() list is built.
		if (count == 0) {
			return new ArrayList<>(0);
		}
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append(TABLE_NAME);
			sql.append(" where ");
			sql.append(COL_PACKAGNAME);
			sql.append(" in (");
			int i = 0;
			for (String pkName : packages) {
				sql.append("'"+escapeSql(pkName)+"'");
				if (i<count-1) {
					sql.append(",");
				}
				i++;
			}
			sql.append(")");
			// A null appTypeEnum leaves type out of the filter. GAME matches GAME's code, and any
			// other value matches rows whose appType differs from it.
			if(appTypeEnum != null){
				if(appTypeEnum == AppTypeEnum.GAME){
					sql.append(" and ");
					sql.append(COL_APPTYPE).append("=").append(AppTypeEnum.GAME.getCode());
				} else {
					sql.append(" and ");
					sql.append(COL_APPTYPE).append("!=").append(AppTypeEnum.GAME.getCode());
				}
			} 
			
			// Only a null catCode skips the category filter; an empty string still filters on
			// catCode=''.
			if(catCode != null){
				sql.append(" and ");
				sql.append(COL_CATCODE).append("='").append(escapeSql(catCode)).append("'");
			}
	
			tb.select(sql.toString());
			return tb.getRows();
		}
	}
	/**
	 * 
	 * @param packages 应用包名列表
	 * @param appTypeEnum 应用类型的枚举 
	 * @param catCode 分类编码 不为空时按分类查询
	 * @param size 查询的个数
	 */
	public static List<DataRow> getCommomList(Set<String> packages, 
			AppTypeEnum appTypeEnum ,String catCode , int size) {
		// Reads from appInstalled left-joined to this table, so installed packages with no row
		// here still come back. Their packagename is taken from appInstalled and their other
		// columns are null.
		int count = packages.size();
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select ").append("appInstalled").append(".").append("packagename").append(" as ").append("packagename").append(",");
			sql.append(TABLE_NAME).append(".").append(COL_APPNAME).append(", ");
			sql.append(TABLE_NAME).append(".").append(COL_CATCODE).append(",");
			sql.append(TABLE_NAME).append(".").append(COL_CATNAME).append(",");
			sql.append(TABLE_NAME).append(".").append(COL_ICON_URL).append(",");
			sql.append(TABLE_NAME).append(".").append(COL_APPTYPE).append(", ");
			sql.append(TABLE_NAME).append(".").append(COL_PERIPHERALS);
			sql.append(",");
			sql.append(TABLE_NAME).append(".").append(COL_PERIPHERALS_BUYKEY);
			sql.append(" from ");
			sql.append("appInstalled");
			sql.append(" left join ").append(TABLE_NAME).append(" on ");
			sql.append(TABLE_NAME).append(".").append(COL_PACKAGNAME);
			sql.append("=");
			sql.append("appInstalled").append(".").append("packagename");
			sql.append(" ");
			sql.append("where ");
			sql.append("appInstalled").append(".").append("packagename");
			sql.append(" in (");
			int i = 0;
			for (String pkName : packages) {
				sql.append("'"+escapeSql(pkName)+"'");
				if (i<count-1) {
					sql.append(",");
				}
				i++;
			}
			sql.append(")");
			// A non-blank catCode replaces the type filter entirely. Otherwise GAME requires
			// GAME's code, while any other non-null appTypeEnum accepts APP's code or a null
			// appType, which keeps installed packages that have no row here.
			if(StringUtil.isBlank(catCode)){
				if(appTypeEnum != null){
					if(appTypeEnum == AppTypeEnum.GAME){
						sql.append(" and ");
						sql.append(COL_APPTYPE).append("=").append(appTypeEnum.getCode());
					} else {
						sql.append(" and (");
						sql.append(COL_APPTYPE).append("=").append(AppTypeEnum.APP.getCode());
						sql.append(" or ").append(COL_APPTYPE).append(" is null)");
					}
				} 
			} else{
				sql.append(" and ");
				sql.append(COL_CATCODE).append("='").append(escapeSql(catCode)).append("'");
			}
			// Results are ordered by appInstalled.openCount, highest first, and limit 0,size keeps
			// at most size rows from the start.
			sql.append(" order by ").append("appInstalled").append(".").append("openCount").append(" desc ");
			sql.append("limit 0,").append(size);
			tb.select(sql.toString());
			return tb.getRows();
		}
	}
	
	/**
	 * 
	 * @param packages 应用包名列表 和已安装应用表联合查询，按打开次数排序
	 * @param catCode 分类编码 不为null时按分类查询
	 * @param size 查询的个数
	 */
	public static List<DataRow> getCommomList(Set<String> packages, 
			String catCode , int size) {
		// Uses the same join and ordering as the four-argument overload but has no type filter.
		// Here only a null catCode skips the category filter, not a blank one.
		int count = packages.size();
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer();
			sql.append("select ").append("appInstalled").append(".").append("packagename").append(" as ").append("packagename").append(",");
			sql.append(TABLE_NAME).append(".").append(COL_APPNAME).append(", ");
			sql.append(TABLE_NAME).append(".").append(COL_CATCODE).append(",");
			sql.append(TABLE_NAME).append(".").append(COL_CATNAME).append(",");
			sql.append(TABLE_NAME).append(".").append(COL_ICON_URL).append(",");
			sql.append(TABLE_NAME).append(".").append(COL_APPTYPE).append(", ");
			sql.append(TABLE_NAME).append(".").append(COL_PERIPHERALS);
			sql.append(",");
			sql.append(TABLE_NAME).append(".").append(COL_PERIPHERALS_BUYKEY);
			sql.append(" from ");
			sql.append("appInstalled");
			sql.append(" left join ").append(TABLE_NAME).append(" on ");
			sql.append(TABLE_NAME).append(".").append(COL_PACKAGNAME);
			sql.append("=");
			sql.append("appInstalled").append(".").append("packagename");
			sql.append(" ");
			sql.append("where ");
			sql.append("appInstalled").append(".").append("packagename");
			sql.append(" in (");
			int i = 0;
			for (String pkName : packages) {
				sql.append("'"+escapeSql(pkName)+"'");
				if (i<count-1) {
					sql.append(",");
				}
				i++;
			}
			sql.append(")");
			if(catCode != null){
				sql.append(" and ");
				sql.append(COL_CATCODE).append("='").append(escapeSql(catCode)).append("'");
			}
			sql.append(" order by ").append("appInstalled").append(".").append("openCount").append(" desc ");
			sql.append("limit 0,").append(size);
			tb.select(sql.toString());
			return tb.getRows();
		}
	}

	/**
	 * Deletes only the first row with this package name; update() is called only when a row was
	 * found.
	 */
	public static void delete(String packageName) {
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			StringBuffer sql = new StringBuffer(64);
			sql.append("select * from ");
			sql.append(TABLE_NAME);
			sql.append(" where ");
			sql.append(COL_PACKAGNAME);
			sql.append("='");
			sql.append(escapeSql(packageName));
			sql.append("'");
			tb.select(sql.toString());
			if (tb.getRowsCount() > 0) {
				DataRow row = tb.getRows().get(0);
				row.delete();
				tb.update();
			}
		}
	}
	/**
	 * 清除记录
	 */
	public static void clear(){
		// Marks each selected row deleted, then writes them all in one update(), which is skipped
		// when no rows were selected.
		synchronized (AppStoreDataSet.lock) {
			DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class,AppInfoHolderTable.class);
			boolean update = false;
			tb.select("select * from "+TABLE_NAME);
			for (int i = 0;i<tb.getRowsCount();i++) {
				DataRow row = tb.getRows().get(i);
				row.delete();
				update = true;
			}
			if (update) {
				tb.update();
			}
		}
	}
}
