/*
 * Stores one row per waiting or downloading app in the appDownloadingRecord table of
 * AppStoreDataSet. Each static method takes AppStoreDataSet.lock, gets the table from DbManager
 * and selects by package name. It then edits, adds, deletes or reads the loaded rows, and calls
 * update to write any changes. replace works as an upsert keyed on package name.
 * updateDownloadStatus touches only the status column and skips the write when the status is
 * unchanged. delete removes the first match. The getRecord overloads return one row, or all rows
 * in id order.
 */
package com.yunos.tv.appstore.database;

import com.yunos.tv.as.database.DataColumn;
import com.yunos.tv.as.database.DataColumnTypeEnum;
import com.yunos.tv.as.database.DataRow;
import com.yunos.tv.as.database.DataSet;
import com.yunos.tv.as.database.DataTable;
import com.yunos.tv.as.database.DbManager;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.LogConst;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "javadoc", "unused" })
public class AppDownloadingTable extends DataTable {

    // The two values written to the status column.
    public static final String COL_STATUS_WAITING = "waiting";
    public static final String COL_STATUS_DOWNLOADING = "downloading";

    public static final String TABLE_NAME = "appDownloadingRecord";
    public static final String COL_PACKAGNAME = "packagename";
    public static final String COL_FROM = "fromPage";
    public static final String COL_WAY = "way";
    public static final String COL_STATUS = "status";
    public static final String COL_DOWNLOADED_PROGRESS = "downloadedProgress";
    public static final String COL_SIZE = "size";
    public static final String COL_VER_NAME = "verName";
    public static final String COL_VER_CODE = "verCode";
    public static final String COL_APP_NAME = "appName";
    public static final String COL_APK_URL = "apkUrl";
    public static final String COL_ICON_URL = "icon";
    public static final String COL_REQUEST_TIME = "requestTime";
    public static final String COL_MD5 = "md5";
    public static final String COL_CATCODE = "catcode";
    
    @Override
    protected void onCreateColumns(ArrayList<DataColumn> cols) {
        // id is the column that getKeyFields names as the key. None of the static methods here set
        // it; they match rows by package name instead.
        cols.add(new DataColumn("id", DataColumnTypeEnum.COL_INT));
        cols.add(new DataColumn(COL_PACKAGNAME, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_APK_URL, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_ICON_URL, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_APP_NAME, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_REQUEST_TIME, DataColumnTypeEnum.COL_NUMERIC));
        cols.add(new DataColumn(COL_DOWNLOADED_PROGRESS, DataColumnTypeEnum.COL_INT));
        cols.add(new DataColumn(COL_STATUS, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_SIZE, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_MD5, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_CATCODE, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_VER_CODE, DataColumnTypeEnum.COL_INT));
        cols.add(new DataColumn(COL_VER_NAME, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_FROM, DataColumnTypeEnum.COL_STRING));
        cols.add(new DataColumn(COL_WAY, DataColumnTypeEnum.COL_STRING));
    }

    @Override
    protected String getKeyFields() {
        return "id";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Class<? extends DataSet> getDatabase() {
        return AppStoreDataSet.class;
    }

    /** Escapes single quotes so the value can be embedded in a quoted SQL literal. */
    private static String escapeSql(String value) {
        // Doubling each quote keeps a name such as a'b from ending the literal: it becomes a''b
        // inside the quotes. Null stays null, which string concatenation then writes as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    public static void replace(String packageName, String apkUrl, String iconUrl, String appName, int verCode, String verName, int downloadedProgress, long requestTime, String status, String size, String md5, String catCode, String from, String way) {
        // A blank package name or APK URL is logged and nothing is written.
        if (StringUtil.isBlank(packageName) || StringUtil.isBlank(apkUrl)) {
            ALog.e(LogConst.TAG_DATABASE, "AppUpdateTable.add param is null packageName = " + packageName + ", apkUrl=" + apkUrl);
            return;
        }
        // The lock is held from the select through update, so another locked method of this class
        // cannot add the same package between the existence check and addRow and leave two rows.
        synchronized (AppStoreDataSet.lock) {
            DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class, AppDownloadingTable.class);
            String sql = "select * from " + TABLE_NAME + " where " + COL_PACKAGNAME + "='" + escapeSql(packageName) + "'";
            tb.select(sql);
            DataRow row;
            // Only the first matching row is changed. Any other rows with the same package name
            // stay as they were.
            if (tb.getRowsCount() > 0) {
                row = tb.getRows().get(0);
                // An existing row has edit called before the setters, while a new row is attached
                // with addRow first. Either way the single update call below writes it.
                row.edit();
            } else {
                row = tb.newRow();
                tb.addRow(row);
            }
            row.setValueAt(COL_PACKAGNAME, packageName);
            row.setValueAt(COL_APK_URL, apkUrl);
            row.setValueAt(COL_ICON_URL, iconUrl);
            row.setValueAt(COL_STATUS, status);
            row.setValueAt(COL_APP_NAME, appName);
            row.setValueAt(COL_SIZE, size);
            row.setValueAt(COL_REQUEST_TIME, requestTime);
            row.setValueAt(COL_DOWNLOADED_PROGRESS, downloadedProgress);
            row.setValueAt(COL_MD5, md5);
            row.setValueAt(COL_CATCODE, catCode);
            row.setValueAt(COL_VER_CODE, verCode);
            row.setValueAt(COL_VER_NAME, verName);
            row.setValueAt(COL_FROM, from);
            row.setValueAt(COL_WAY, way);
            // All fourteen non-id columns are set from the arguments on every call, so no earlier
            // value of those columns survives a replace.
            tb.update();
        }
    }

    // A package with no row is ignored. Example: stored "waiting" and new "downloading" gives a
    // write, while stored "downloading" and new "downloading" skips update. A null stored status
    // always leads to a write.
    public static void updateDownloadStatus(String packageName, String status) {
        synchronized (AppStoreDataSet.lock) {
            DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class, AppDownloadingTable.class);
            String sql = "select * from " + TABLE_NAME + " where " + COL_PACKAGNAME + "='" + escapeSql(packageName) + "'";
            tb.select(sql);
            if (tb.getRowsCount() > 0) {
                DataRow row = tb.getRows().get(0);
                String statusOld = row.getStringValue(COL_STATUS);
                if (statusOld == null || !statusOld.equals(status)){
                row.edit();
                row.setValueAt(COL_STATUS, status);
                tb.update();
            }
        }
        }
    }

    // Only the first matching row is deleted. A package with no row is left alone without error.
    public static void delete(String packageName) {
        synchronized (AppStoreDataSet.lock) {
            DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class, AppDownloadingTable.class);
            String sql = "select * from " + TABLE_NAME + " where " + COL_PACKAGNAME + "='" + escapeSql(packageName) + "'";
            tb.select(sql);
            if (tb.getRowsCount() > 0) {
                DataRow row = tb.getRows().get(0);
                row.delete();
                tb.update();
            }
        }
    }

    // Returns the first row for the package, or null when none exists. The row is used by the
    // caller after the lock is released.
    public static DataRow getRecord(String packageName) {
        synchronized (AppStoreDataSet.lock) {
            DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class, AppDownloadingTable.class);
            String sql = "select * from " + TABLE_NAME + " where " + COL_PACKAGNAME + "='" + escapeSql(packageName) + "'";
            tb.select(sql);
            DataRow row = null;
            if (tb.getRowsCount() > 0) {
                row = tb.getRows().get(0);
            }
            return row;
        }
        }

    public static List<DataRow> getRecord() {
        synchronized (AppStoreDataSet.lock) {
            DataTable tb = DbManager.instance().getDataTable(AppStoreDataSet.class, AppDownloadingTable.class);
            // Builds "select * from appDownloadingRecord  order by id asc"; the doubled space is
            // valid SQL.
            StringBuffer sql = new StringBuffer(64);
            sql.append("select * from ");
            sql.append(TABLE_NAME + " ");
            sql.append(" order by id");
            sql.append(" asc");
            tb.select(sql.toString());
            // Returns the rows the table loaded for this select. An empty table gives whatever
            // getRows reports for zero rows.
            return tb.getRows();
        }
    }
}
