/*
 * Base for a SQLite database made of DataTable types. Subclasses give the table classes, cursor
 * factory and version, and this class wraps a SqliteDBHelper for SQL, queries, inserts, updates
 * and deletes. create must run before any other call, because every operation goes through
 * dbHelper; DataBaseVisitQueue calls it when it first hands out the dataset. getTable instantiates
 * a table class, creates its table when sqlite_master lacks it, and attaches the table to this
 * set.
 */
package com.yunos.tv.as.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yunos.tv.as.lib.LogConst;
import com.yunos.tv.as.lib.ObjectUtil;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.lib.ValueUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DataSet {

    // 本地数据库连接
    private SqliteDBHelper dbHelper = null;

    // 表集合
    private Set<String> tables = new HashSet<String>();

    protected abstract List<Class<? extends DataTable>> getDbTables();

    protected abstract SQLiteDatabase.CursorFactory getCursoFactory();

    protected abstract int getVersion(); // 数据库版本号

    /**
     * Named after the concrete class, e.g. a subclass com.example.AppSet uses
     * com.example.AppSet.db; DataBaseVisitQueue checks the same name on disk.
     */
    final String getDbName() {
        return getClass().getCanonicalName() + ".db"; // 数据库名称
    }

    void execSQL(String sql, Object[] objects) {
        dbHelper.execSQL(sql, objects);
    }

    void query(SqliteDbCursorReader reader, String sql, String[] args) {
        dbHelper.query(reader, sql, args);
    }

    void query(final SqliteDbCursorReader reader,
            final boolean distinct,
            final String table,
            final String[] columns,
            final String selection,
            final String[] selectionArgs,
            final String groupBy,
            final String having,
            final String orderBy,
            final String limit) {
        dbHelper.query(reader, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    int delete(String table, String whereClause) {
        return dbHelper.delete(table, whereClause);
    }

    long insert(String table, ContentValues values) {
        return dbHelper.insert(table, values);
    }

    int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return dbHelper.update(table, values, whereClause, whereArgs);
    }

    void create(Context context, final String dbname, SQLiteDatabase.CursorFactory factory, int version) {
        dbHelper = SqliteDBHelper.createHelper(context, dbname, factory, version);
    }

    // 判断表是否存在
    private final boolean isTableExits(final String tablename) {
        // Only tables that were found are cached, so a missing table is looked up in sqlite_master
        // again on each call. The reader starts at false, and the callback sets true when a row
        // matches.
        if (tables.contains(tablename)) {
            return true;
        } else {
            SqliteDbCursorReader reader = new SqliteDbCursorReader() {
                @Override
                public void readCursor(Cursor c) {
                    if (c.moveToFirst()) {
                        tables.add(tablename); // 加入表到列表中
                        setResult(true);
                    }
                }
            };
            reader.setResult(false);
            String sql = "select *  from sqlite_master where name=?";
            dbHelper.query(reader, sql, new String[] { tablename });
            return Boolean.valueOf(reader.getResult().toString());
        }
    }

    /**
     * Returns max(key) over tableName, 0 when the cursor has no row, and -1 if the callback never
     * sets a result. Both names are joined into the SQL text as given.
     */
    final int getKeyMaxID(String tableName, String key) {
        SqliteDbCursorReader reader = new SqliteDbCursorReader() {

            @Override
            public void readCursor(Cursor c) {
                if (c.moveToFirst())
                    setResult(c.getInt(0));
                else
                    setResult(0);
            }
        };
        reader.setResult(-1);
        dbHelper.query(reader, "select max(" + key + ") mx from " + tableName, null);
        return ValueUtil.convertToInt(reader.getResult());
    }

    /**
     * Synchronized, so table creation runs for one caller at a time per dataset. Returns null when
     * the class cannot be instantiated or has an empty table name.
     */
    synchronized DataTable getTable(Class<? extends DataTable> tbClass) {
        DataTable dt = (DataTable) ObjectUtil.newInstance(tbClass); // 初始化数据表
        if (dt == null || StringUtil.isEmpty(dt.getTableName())) {
            DatabaseErrorException.printException(getClass(), LogConst.TAG_DATABASE, null);
            dt = null;
        } else {
            createTable(dt);
            dt.attach(this);
        }
        return dt;
    }

    // 构建数据表存在数据库的sql语句
    private void createTable(DataTable dt) {
        // Runs only for a table not yet present. An empty column list is only logged, while an
        // empty key field logs and skips the CREATE statement, leaving the table absent.
        if (!isTableExits(dt.getTableName())) {
            ArrayList<DataColumn> cols = dt.getColumns();
            if (cols.size() == 0)
                DatabaseErrorException.printException(getClass(), dt.getTableName() + LogConst.TAG_DATABASE, null);
            String keyField = dt.getKeyFields();
            if (StringUtil.isEmpty(keyField)) {
                DatabaseErrorException.printException(getClass(), dt.getTableName() + LogConst.TAG_DATABASE, null);
                return;
            }
            execSQL(dt.buildCreateSql(), null);
        }
    }

}
