/*
 * Callback that consumes a query cursor and can keep one result for the caller.
 */
package com.yunos.tv.as.database;

import android.database.Cursor;

abstract class SqliteDbCursorReader {
    private Object result;

    abstract void readCursor(Cursor c);

    final Object getResult() {
        return this.result;
    }

    final void setResult(Object result) {
        this.result = result;
    }
}
