/*
 * Holds one database table in memory as a list of rows and writes changes back according to each
 * row's state. A subclass supplies the table name, key fields, identity flag and column list
 * through hooks that the constructor calls once. select runs SQL through the attached DataSet and
 * replaces every row with the result, each row marked NORMAL; callers then add, edit or flag rows.
 * update passes the table to DataBaseVisitQueue, and writeDatabase turns ADD, EDIT and DELETE rows
 * into insert, update and delete calls. attach must come before select or update, and one static
 * lock serializes those two across every table.
 */
package com.yunos.tv.as.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.LogConst;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DataTable {
    /**
     * When true, a single key column is declared identity and left out of inserts, so the database
     * assigns its value.
     */
    private boolean identity;
    private ArrayList<DataColumn> cols;
    private ArrayList<DataRow> rows;

    private String tableName;
    /**
     * Comma-separated key column names: one name means a single key, and a comma means a composite
     * key. It must be non-null, because the writing code and the create-SQL code call methods on
     * it.
     */
    private String keyFields;
    /**
     * Static, so every DataTable instance shares it: a select on one table waits for an update on
     * any other table.
     */
    private static Object lock = new Object();

    private class DataRowReader extends SqliteDbCursorReader {
        @Override
        void readCursor(Cursor cursor) {
            // Clearing first makes each select replace the rows, so an empty result leaves the
            // table empty.
            rows.clear();
            if (cursor.getCount() != 0) {
                String[] colNames = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    DataRow row = newRow();
                    // newRow marks rows ADD; resetting them to NORMAL keeps loaded rows out of
                    // writeDatabase until they change.
                    row.setState(DataRow.NORMAL);
                    for (String colName : colNames) {
                        // Every value is read with getString, so cells hold text whatever the
                        // column type.
                        row.setValueAt(colName, cursor.getString(cursor.getColumnIndex(colName)));
                    }
                    rows.add(row);
                }
            }
        }
    }

    private class OriginDataReader extends SqliteDbCursorReader {
        @Override
        void readCursor(Cursor cursor) {
            // Loads rows the same way as DataRowReader: the list is cleared and refilled with
            // NORMAL rows of text values.
            rows.clear();
            if (cursor.getCount() != 0) {
                String[] colNames = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    DataRow row = newRow();
                    row.setState(DataRow.NORMAL);
                    for (String colName : colNames) {
                        row.setValueAt(colName, cursor.getString(cursor.getColumnIndex(colName)));
                    }
                    rows.add(row);
                }
            }
        }
    }

    private DataSet db;

    /**
     * The hooks run from the superclass constructor, before any subclass field initializers, so
     * overrides must not read subclass instance fields.
     */
    protected DataTable() {
        tableName = getTableName();
        keyFields = getKeyFields();
        identity = isIdentity();

        cols = new ArrayList<DataColumn>();
        onCreateColumns(cols);

        rows = new ArrayList<DataRow>();

        // An empty table name is only logged; the table is still built.
        if (StringUtil.isEmpty(tableName)) {
            DatabaseErrorException.printException(DataTable.class, "Table struct is fail", null);
        }
    }

    protected boolean isIdentity() {
        return false;
    }

    protected int getVer() {
        return 1;
    }

    public abstract String getTableName();

    protected abstract Class<? extends DataSet> getDatabase();

    protected abstract String getKeyFields();

    /**
     * 创建Schema/Columns 元数据
     */
    protected abstract void onCreateColumns(ArrayList<DataColumn> columns);

    public final DataRow newRow() {
        // The new row shares this table's live column list.
        DataRow row = new DataRow(cols, this);
        row.setState(DataRow.ADD);
        return row;
    }

    public final void removeAt(int rowIdx) {
        // An out-of-range index is logged and returns without throwing. Removing drops the row
        // outright, so writeDatabase issues nothing for it; only rows still in the list with
        // DELETE state are deleted in the database.
        if (rowIdx < 0 || rowIdx >= rows.size()) {
            DatabaseErrorException.printException(DataTable.class, "error at removeAt(index): index over",
                    null);
            return;
        }
        this.rows.remove(rowIdx);
    }

    public final void addRow(DataRow row) {
        this.rows.add(row);
    }

    public final int getRowsCount() {
        return rows.size();
    }

    public final List<DataRow> getRows() {
        // Returns the live list, so changes made through it change this table.
        return rows;
    }

    public final int getColumnsSize() {
        return cols.size();
    }

    public final ArrayList<DataColumn> getColumns() {
        return cols;
    }

    public void update() {
        synchronized (lock) {
            if (db == null) {
                DatabaseErrorException.printException(getClass(), "no attach database!", null);
                return;
            }
            try {
                // The queue call runs while holding the shared lock. A DatabaseErrorException from
                // it is dropped here, and its constructor has already logged it.
                DataBaseVisitQueue.instance().updateDataTable(this);
            } catch (DatabaseErrorException e) {
            }
        }
    }

    void attach(DataSet set) {
        this.db = set;
    }

    public void select(String sql) {
        select(sql, null);
        // The log line is written after the query runs, not before.
        logd("select " + sql);
    }

    public void select(String sql, String[] selectionArgs) {
        synchronized (lock) {
            if (db == null) {
                DatabaseErrorException.printException(getClass(), "no attach database!", null);
                return;
            }
            SqliteDbCursorReader reader = new DataRowReader();
            db.query(reader, sql, selectionArgs);
        }
    }

    void writeDatabase() {
        int size = rows.size();
        if (size == 0) {
            return;
        }

        // -1 means this code does not set the key column. For a single, non-identity key, the next
        // key is one past the stored maximum: with a maximum of 7, the first ADD row gets 8 and
        // the next gets 9.
        int minKey = -1;
        if (!identity && keyFields.indexOf(',') < 0) {
            minKey = db.getKeyMaxID(tableName, keyFields) + 1;
        }

        // Rows in NORMAL or any other state are skipped, and this loop does not change any row's
        // state.
        for (DataRow row : rows) {
            switch (row.getState()) {
                case DataRow.ADD:
                    insertInner(minKey, row);
                    // Only ADD rows consume a key, so EDIT and DELETE rows between them leave no
                    // gaps.
                    if (minKey != -1) {
                        minKey++;
                    }
                    break;
                case DataRow.EDIT:
                    updateInner(row);
                    break;
                case DataRow.DELETE:
                    deleteInner(row);
                    break;
                default:
                    // do nothing
            }
        }

    }

    String buildCreateSql() {
        StringBuilder result = new StringBuilder();
        result.append("create table ");
        result.append(tableName);
        result.append(" ( ");
        for (DataColumn col : cols) {
            String colName = col.getColName();
            result.append(col.buildDeclareSql());
            // A single key column is marked here; a composite key becomes a table constraint below.
            if (keyFields.equals(colName)) {
                if (identity) {
                    result.append(" identity(1,1)");
                }
                result.append(" primary key");
            }
            result.append(",");
        }
        // For example, keys "a,b" append "primary key (a,b),".
        if (keyFields.indexOf(',') >= 0) {
            result.append("primary key (" + keyFields + "),");
        }
        // Drops the trailing comma left by the last column or by the key constraint before closing
        // the column list.
        result = new StringBuilder(result.substring(0, result.length() - 1));
        result.append(")");
        return result.toString();
    }

    protected static void logd(String msg) {
        ALog.d(LogConst.TAG_DATABASE, msg);
    }

    private boolean deleteInner(DataRow row) {
        String[] keyCols = keyFields.split(",");
        StringBuilder whereClause = new StringBuilder();
        for (String key : keyCols) {
            // Each key adds " and k='v'", and substring(5) below strips the first " and ", so keys
            // a,b with values 1 and x give a='1' and b='x'.
            whereClause.append(" and ");
            whereClause.append(key);
            whereClause.append("='");
            // quotes doubled so the value stays inside the SQL string literal
            whereClause.append(String.valueOf(row.getValueAt(key)).replace("'", "''"));
            whereClause.append("'");
        }
        try {
            db.delete(tableName, (whereClause.toString()).substring(5));
            return true;
        } catch (Exception e) {
            DatabaseErrorException.printException(getClass(), e.getMessage(), e);
            return false;
        }
    }

    private boolean insertInner(int pk, DataRow row) {
        ContentValues ct = new ContentValues();
        for (DataColumn col : cols) {
            String colName = col.getColName();
            // When pk is -1, from an identity or a composite key, a single key column is omitted;
            // a composite key list never equals one column name.
            if (pk == -1 && keyFields.equals(colName)) {
                continue;
            }
            // Otherwise a single key column takes pk, the next key value.
            Object value = keyFields.equals(colName) ? (Object) pk : row.getValueAt(colName);
            // Null cells are left out of the insert, and all other values are stored as text.
            if (value != null) {
                ct.put(colName, value.toString());
            }
        }
        try {
            db.insert(tableName, ct);
        } catch (Exception e) {
            DatabaseErrorException.printException(getClass(), e.getMessage(), e);
            return false;
        }
        return true;
    }

    private boolean updateInner(DataRow row) {
        ContentValues ct = new ContentValues();
        StringBuilder whereCause = new StringBuilder();
        String[] keyCols = keyFields.split(",");
        String[] whereArgs = new String[keyCols.length];
        // Keys are bound as ? arguments instead of being inlined: keys a,b give "a=? and b=?",
        // with their values in the same order.
        for (int i = 0; i < keyCols.length; i++) {
            if (i == 0) {
                whereCause.append(keyCols[i]);
            } else {
                whereCause.append(" and ");
                whereCause.append(keyCols[i]);
            }
            whereCause.append("=?");
            whereArgs[i] = String.valueOf(row.getValueAt(keyCols[i]));
        }
        for (DataColumn col : cols) {
            String colName = col.getColName();
            // An update never changes key columns; they only select the row.
            if (Arrays.asList(keyCols).contains(colName)) {
                continue;
            }
            // Cells still in CELL_NORMAL state are unchanged and left out, so only edited columns
            // are written.
            if (row.cellStateAt(colName) == DataRow.CELL_NORMAL) {
                continue;
            }
            Object value = row.getValueAt(colName);
            if (value != null) {
                String v = value.toString();
                // INT values are parsed back to Integer, and the listed text-like types are sent
                // as strings; any other type adds nothing.
                switch (col.getColType()) {
                    case COL_INT:
                        ct.put(colName, Integer.valueOf(v));
                        break;
                    case COL_STRING:
                    case COL_BLOB:
                    case COL_TEXT:
                    case COL_BIGINT:
                        ct.put(colName, v);
                        break;
                }
            }
        }
        // When nothing changed, the row is skipped without touching the database and the method
        // returns false.
        if (ct.size() == 0) {
            return false;
        }
        // An IllegalArgumentException is dropped without logging, and any other exception is
        // logged; both cases return false.
        try {
            db.update(tableName, ct, whereCause.toString(), whereArgs);
            return true;
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
            DatabaseErrorException.printException(getClass(), e.getMessage(), e);
        }
        return false;
    }

}
