/*
 * Checks the app's table layer against Robolectric's SQLite. Store is a database at version 1 with
 * no table list, and the four tables on it have a single key, a composite key, an integer key
 * named appid, and an empty key. Tables are fetched from DbManager for Store; rows are added or
 * edited, written with update and read back through select with raw SQL. Two tests force failed
 * writes: one checks that DataBaseVisitQueue no longer lists Store afterwards, the other that
 * SqliteDBHelper reports -1 or 0 when the database path is a directory.
 */
package com.yunos.tv.as.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The table layer's rules that the app's own tables rest on: keys, row values and failed writes.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    public static final class Store extends DataSet {
        protected List<Class<? extends DataTable>> getDbTables() {
            return null;
        }

        /**
         * A null cursor factory makes SQLite use its default cursors.
         */
        protected SQLiteDatabase.CursorFactory getCursoFactory() {
            return null;
        }

        protected int getVersion() {
            return 1;
        }
    }

    abstract static class Table extends DataTable {
        /**
         * Ties every table below to the Store database.
         */
        protected Class<? extends DataSet> getDatabase() {
            return Store.class;
        }
    }

    public static class Plain extends Table {
        public String getTableName() {
            return "plain";
        }

        protected String getKeyFields() {
            return "id";
        }

        protected void onCreateColumns(ArrayList<DataColumn> cols) {
            cols.add(new DataColumn("id", DataColumnTypeEnum.COL_BIGINT));
            cols.add(new DataColumn("n", DataColumnTypeEnum.COL_INT));
            cols.add(new DataColumn("name", DataColumnTypeEnum.COL_STRING));
        }
    }

    public static class Pair extends Table {
        public String getTableName() {
            return "pair";
        }

        protected String getKeyFields() {
            // Key fields are given as one comma-separated string; here both columns form the key.
            return "pkg,ver";
        }

        protected void onCreateColumns(ArrayList<DataColumn> cols) {
            cols.add(new DataColumn("pkg", DataColumnTypeEnum.COL_STRING));
            cols.add(new DataColumn("ver", DataColumnTypeEnum.COL_INT));
        }
    }

    public static class AppKey extends Table {
        public String getTableName() {
            return "appkey";
        }

        protected String getKeyFields() {
            return "appid";
        }

        protected void onCreateColumns(ArrayList<DataColumn> cols) {
            cols.add(new DataColumn("appid", DataColumnTypeEnum.COL_INT));
            cols.add(new DataColumn("app", DataColumnTypeEnum.COL_STRING));
        }
    }

    public static class NoKey extends Table {
        public String getTableName() {
            return "nokey";
        }

        protected String getKeyFields() {
            // No key at all; the test only expects the table to be returned without a crash.
            return "";
        }

        protected void onCreateColumns(ArrayList<DataColumn> cols) {
            cols.add(new DataColumn("a", DataColumnTypeEnum.COL_STRING));
        }
    }

    private static DataTable table(Class<? extends DataTable> c) {
        // Tables come from DbManager, bound to the Store database.
        return DbManager.instance().getDataTable(Store.class, c);
    }

    /**
     * Runs raw SQL, fills the table object with the result and returns it for chaining.
     */
    private static DataTable select(Class<? extends DataTable> c, String sql) {
        DataTable tb = table(c);
        tb.select(sql);
        return tb;
    }

    /**
     * Sets a single column and returns the row, so callers can set more values before update.
     */
    private static DataRow add(DataTable tb, String col, Object value) {
        DataRow row = tb.newRow();
        row.setValueAt(col, value);
        tb.addRow(row);
        return row;
    }

    @Test
    public void tableWithoutKeyIsRefusedWithoutCrash() {
        assertNotNull(table(NoKey.class));
    }

    @Test
    public void numbersSetOnARowReadBackAsNumbers() {
        // A row from a table built directly, without DbManager; the typed getters must give back
        // the Long and the Integer that were set.
        DataRow row = new Plain().newRow();
        row.setValueAt("id", 7L);
        row.setValueAt("n", 5);
        assertEquals(7L, row.getLongValue("id"));
        assertEquals(5, row.getIntValue("n"));
    }

    @Test
    public void compositeKeyTableIsCreated() {
        DataTable tb = table(Pair.class);
        add(tb, "pkg", "a").setValueAt("ver", 1);
        // update writes the added row; selecting it back then counts one row.
        tb.update();
        assertEquals(1, select(Pair.class, "select * from pair").getRowsCount());
    }

    @Test
    public void newRowsTakeTheNextKeys() {
        DataTable tb = table(Plain.class);
        // No id is set; the ids come out as 1 and 2 in the order added, and sorting by name pairs
        // a with 1 and b with 2.
        add(tb, "name", "a");
        add(tb, "name", "b");
        tb.update();
        List<DataRow> rows = select(Plain.class, "select * from plain order by name").getRows();
        assertEquals(1L, rows.get(0).getLongValue("id"));
        assertEquals(2L, rows.get(1).getLongValue("id"));
    }

    @Test
    public void changedColumnNamedWithinTheKeyIsWritten() {
        DataTable tb = table(AppKey.class);
        add(tb, "app", "old");
        tb.update();
        tb = select(AppKey.class, "select * from appkey");
        DataRow row = tb.getRows().get(0);
        // edit comes before setValueAt so that the change counts as an edit of the stored row.
        row.edit();
        row.setValueAt("app", "new");
        tb.update();
        assertEquals("new", select(AppKey.class, "select * from appkey").getRows().get(0).getStringValue("app"));
    }

    @Test
    public void failedWriteFreesTheDatabase() {
        DataTable tb = table(Plain.class);
        DataRow row = add(tb, "n", 1);
        row.edit();
        // Text in the INT column n makes update throw NumberFormatException.
        row.setValueAt("n", "x");
        try {
            tb.update();
        } catch (NumberFormatException e) {
            // the text is no number
        }
        // After the failure, Store must no longer be listed in the queue's opeatorTable.
        assertFalse(DataBaseVisitQueue.instance().opeatorTable.contains(Store.class));
    }

    @Test
    public void failedWritesReportNothingWritten() {
        Context context = RuntimeEnvironment.getApplication();
        // A directory where the database file should be, so every write fails.
        context.getDatabasePath("broken.db").mkdirs();
        SqliteDBHelper helper = SqliteDBHelper.createHelper(context, "broken.db", null, 1);
        ContentValues values = new ContentValues();
        values.put("a", "1");
        // The SQLite conventions for a failed write: insert gives -1, while delete and update give
        // 0 rows.
        assertEquals(-1L, helper.insert("t", values));
        assertEquals(0, helper.delete("t", "a='1'"));
        assertEquals(0, helper.update("t", values, "a=?", new String[] { "1" }));
    }
}
