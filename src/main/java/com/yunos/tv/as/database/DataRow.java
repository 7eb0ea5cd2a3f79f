/*
 * Represents one table row as cells keyed by column name, with a row state and a per-cell edit
 * state. It serializes as a row state byte, a cell count, and the cells in the order they were
 * first set. Values are set through columns matched case-insensitively, read back by exact name,
 * and converted by typed getters. write and read are a matched pair, and read rebuilds each cell's
 * column by looking up its name in the row's columns.
 */
package com.yunos.tv.as.database;

import android.util.Log;

import com.yunos.tv.as.lib.LogConst;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class DataRow {

    /**
     * Row states are kept in state and written as the first byte of the row.
     */
    protected static final byte NORMAL = 0;

    protected static final byte EDIT = 1;

    protected static final byte ADD = 2;

    protected static final byte DELETE = 3;

    /**
     * A cell starts as CELL_NORMAL and becomes CELL_EDIT when a later set changes its value.
     */
    public static final byte CELL_NORMAL = 0;

    public static final byte CELL_EDIT = 1;

    private DataTable table;

    private ArrayList<DataColumn> cols = null;

    private HashMap<String, DataCell> values = null;

    private byte state = NORMAL;

    /**
     * Same cells as values, in first-set order; serialization walks this list, so the cell order
     * in the stream is stable.
     */
    private ArrayList<DataCell> valuesList = null;

    protected DataRow(ArrayList<DataColumn> cols, DataTable table) {
        this.cols = cols;
        this.values = new HashMap<String, DataCell>(cols.size());
        this.valuesList = new ArrayList<DataCell>();
        this.table = table;
    }

    public DataTable getDataTable() {
        return this.table;
    }

    /**
     * Index is checked against 0..cols.size()-1, then resolved to the column name.
     */
    public final Object getValueAt(int colIndex) throws DatabaseErrorException {
        if (colIndex < 0 || colIndex >= cols.size())
            throw new DatabaseErrorException(getClass(), "table is not have column" + String.valueOf(colIndex));
        DataColumn col = cols.get(colIndex);
        return getValueAt(col.getColName());
    }

    /**
     * Lookup is by exact map key, which is the column's own name; a column never set returns null,
     * and so does a name that differs only in case.
     */
    public final Object getValueAt(final String colName) {
        Object obj = null;
        if (!values.containsKey(colName)) {
            obj = null;
        } else {
            DataCell dc = values.get(colName);
            obj = dc.getValue();
        }
        return obj;
    }

    /**
     * Casts the stored object, so the value must be a String or null.
     */
    public final String getStringValue(final String colName) {
        Object obj = getValueAt(colName);
        return obj != null ? (String) obj : null;
    }

    public final int getIntValue(final String colName) {
        Object obj = getValueAt(colName);
        if (obj != null) {
            try {
                // Values are parsed from their text. A missing cell or text that is not a number
                // gives 0.
                return Integer.parseInt(obj.toString());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    public final long getLongValue(final String colName) {
        Object obj = getValueAt(colName);
        if (obj != null) {
            try {
                return Long.parseLong(obj.toString());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    public final void setValueAt(int colIndex, Object value) throws DatabaseErrorException {
        if (colIndex < 0 || colIndex >= cols.size())
            throw new DatabaseErrorException(getClass(), "table is not have column" + String.valueOf(colIndex));
        DataColumn col = cols.get(colIndex);
        setValueAt(col, value);
    }

    /**
     * Column name is matched ignoring case; an unknown name is silently ignored.
     */
    public final void setValueAt(String colName, Object value) {
        DataColumn col = getCol(colName);
        if (col != null)
            setValueAt(col, value);
    }

    /**
     * Like setValueAt, but a null value leaves the cell untouched, so this cannot clear a value.
     */
    public final void setValueAtIfNotNull(String colName, Object value) {
        if (value != null) {
            DataColumn col = getCol(colName);
            if (col != null) {
                setValueAt(col, value);
            }
        }
    }

    /**
     * Only marks the row state; no cells change here.
     */
    public final void edit() {
        this.state = EDIT;
    }

    public final void delete() {
        this.state = DELETE;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(" --- > ");
        for (DataColumn c : this.cols) {
            sb.append(c.getColName() + ":");
            sb.append(this.getValueAt(c.getColName()) + " | ");
        }
        return sb.toString();
    }

    /**
     * The first set creates the cell as CELL_NORMAL; later sets mark CELL_EDIT only when the value
     * changes. For example, "a" then "a" stays normal, while "a" then "b", or null then "b",
     * becomes edited. Changing a value to null is caught by the first test, since the old value is
     * non-null.
     */
    protected final void setValueAt(DataColumn col, final Object value) {
        DataCell dc = values.get(col.getColName());
        if (dc == null) {
            dc = new DataCell();
            dc.setValue(value);
            dc.setColumn(col);
            values.put(col.getColName(), dc);
            valuesList.add(dc);
        } else {
            if ((dc.getValue() != null && !dc.getValue().equals(value))
                    || (dc.getValue() == null && dc.getValue() != value)) {
                dc.setState(DataRow.CELL_EDIT);
                dc.setValue(value);
            }
        }
    }

    /**
     * A column never set reports CELL_NORMAL.
     */
    protected final byte cellStateAt(final String colName) {
        DataCell dc = values.get(colName);
        if (dc == null) {
            return CELL_NORMAL;
        } else {
            return dc.getState();
        }
    }

    protected byte getState() {
        return this.state;
    }

    protected void setState(byte state) {
        this.state = state;
    }

    private DataColumn getCol(String colName) {

        for (DataColumn col : this.cols) {
            if (col.getColName().equalsIgnoreCase(colName)) {
                return col;
            }
        }
        return null;
    }

    // read and write
    protected static void write(DataOutputStream ops, DataRow row) throws DatabaseErrorException {
        // Layout: state byte, cell count as int, then each cell as DataCell.write emits it.
        try {
            ops.writeByte(row.state);
            int count = row.valuesList.size();
            ops.writeInt(count);
            for (int i = 0; i < count; i++) {
                DataCell.write(ops, row.valuesList.get(i));
            }
        } catch (Exception e) {
            Log.v(LogConst.TAG_DATABASE, "DataRow.write");
            throw new DatabaseErrorException(DataRow.class,
                    row.getDataTable().getTableName() + "write datarow to bytearray error", e);
        }
    }

    protected static void read(DataInputStream ips, DataRow row) throws DatabaseErrorException {
        try {
            // Cells are appended to the row's existing map and list, so read expects a freshly
            // built row.
            row.state = ips.readByte();
            int count = ips.readInt();
            for (int i = 0; i < count; i++) {
                DataCell dc = new DataCell();
                DataCell.read(ips, dc);
                // 设置列属性的值
                dc.setColumn(row.getCol(dc.getColName()));
                row.values.put(dc.getColName(), dc);
                row.valuesList.add(dc);
            }
        } catch (IOException e) {
            Log.v(LogConst.TAG_DATABASE, "DataRow.read");
            throw new DatabaseErrorException(DataRow.class, "read datarow from bytearray error", e);
        }
    }

}
