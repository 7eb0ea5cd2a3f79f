/*
 * Wraps SQLiteOpenHelper with query, exec, insert, update and delete calls; each one locks the
 * helper, opens the database, runs once and closes the database in a finally block. Failures are
 * logged instead of thrown, and callers get a default result: no reader call, 0 rows or -1.
 * Queries hand the open cursor to a SqliteDbCursorReader, which must read everything inside
 * readCursor because the cursor is closed right after. onUpgrade drops two tables and then calls
 * onCreate, which only logs.
 */
package com.yunos.tv.as.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.yunos.tv.as.lib.LogConst;

final class SqliteDBHelper extends SQLiteOpenHelper {

    /**
     * Private; instances come from createHelper.
     */
    private SqliteDBHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(ctx, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LogConst.TAG_DATABASE, "SQLiteOpenHelper.onCreate ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LogConst.TAG_DATABASE, "SQLiteOpenHelper.onUpgrade oldVersion = " + oldVersion + " , newVersion = " + newVersion);
        // onCreate only logs, so after an upgrade these two tables stay absent until something
        // creates them.
        db.execSQL("DROP TABLE IF EXISTS 'appDownloadingRecord'");
        db.execSQL("DROP TABLE IF EXISTS 'AppNameHolderRecord'");
        onCreate(db);
    }

    public static SqliteDBHelper createHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory,
            int version) {
        return new SqliteDBHelper(context, dbName, factory, version);
    }

    public void query(SqliteDbCursorReader reader, String sql, String[] selectArgs) {
        // Locking on the helper allows one operation at a time per helper, since each operation
        // closes the database when it finishes.
        synchronized (this) {
            // A null reader returns before the database is opened.
            if (reader == null) {
                return;
            }
            SQLiteDatabase reDb = null;
            Cursor cursor = null;
            try {
                reDb = getReadableDatabase();
                if (reDb == null) {
                    return;
                }
                // selectArgs bind the ? placeholders in sql, and null means there are none.
                cursor = reDb.rawQuery(sql, selectArgs);
                if (cursor != null) {
                    // Exceptions thrown inside readCursor are caught and logged below, the same
                    // way as query errors.
                    reader.readCursor(cursor);
                }
            } catch (Exception exception) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.query");
                DatabaseErrorException.printException(SqliteDBHelper.class, exception.getMessage(),
                        exception);
            } finally {
                closeDatabase(reDb);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Same flow as the raw query, but the query is built from the table, columns and clauses by
     * SQLiteDatabase.query.
     */
    public void query(SqliteDbCursorReader reader, boolean distinct, String table,
            String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        synchronized (this) {
            if (reader == null) {
                return;
            }
            SQLiteDatabase reDb = null;
            Cursor cursor = null;
            try {
                reDb = getReadableDatabase();
                if (reDb == null) {
                    return;
                }
                cursor = reDb.query(distinct, table, columns, selection, selectionArgs, groupBy,
                        having, orderBy, limit);
                if (cursor != null) {
                    reader.readCursor(cursor);
                }
            } catch (Exception exception) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.query");
                DatabaseErrorException.printException(SqliteDBHelper.class, exception.getMessage(),
                        exception);
            } finally {
                closeDatabase(reDb);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public void execSQL(String sql, Object[] args) {
        synchronized (this) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // Write-ahead logging is switched on for each call before the SQL runs.
                db.enableWriteAheadLogging();
                if (db != null) {
                    // With no args the SQL runs unbound; otherwise args fill its ? placeholders.
                    if (args == null) {
                        db.execSQL(sql);
                    } else {
                        db.execSQL(sql, args);
                    }
                }
            } catch (Exception e) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.execSQL");
                // The SQL text, prefixed with the log tag, goes into the log so the failing
                // statement can be seen.
                DatabaseErrorException.printException(getClass(), LogConst.TAG_DATABASE + sql, e);
            } finally {
                closeDatabase(db);
            }
        }
    }

    /**
     * res stays 0, no row removed, when the delete throws or no database is returned.
     */
    public int delete(String tableName, String whereCause) {
        synchronized (this) {
            SQLiteDatabase db = null;
            int res = 0;
            try {
                db = getWritableDatabase();
                if (db != null) {
                    // No bind arguments are passed, so any values in whereCause must already be
                    // written into it.
                    res = db.delete(tableName, whereCause, null);
                }
            } catch (Exception e) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.delete");
                DatabaseErrorException.printException(SqliteDBHelper.class, e.getMessage(), e);
            } finally {
                closeDatabase(db);
            }
            return res;
        }
    }

    /**
     * insertId stays -1, as SQLiteDatabase.insert returns on failure, when the insert throws.
     */
    public long insert(String tableName, ContentValues values) {
        synchronized (this) {
            SQLiteDatabase db = null;
            long insertId = -1L;
            try {
                db = getWritableDatabase();
                if (db != null) {
                    insertId = db.insert(tableName, null, values);
                }
            } catch (Exception e) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.insert");
                DatabaseErrorException.printException(SqliteDBHelper.class, e.getMessage(), e);
            } finally {
                try {
                    // Clearing in finally empties the caller's ContentValues whether or not the
                    // insert worked, so the same object cannot be reused for another write.
                    values.clear();
                } catch (Exception e) {
                    Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.insert2");
                }
                closeDatabase(db);
            }
            return insertId;
        }
    }

    public int update(String tableName, ContentValues values, String whereCause, String[] whereArgs) {
        synchronized (this) {
            SQLiteDatabase db = null;
            // Returns 0, as in delete(), when the update throws.
            int res = 0;
            try {
                db = getWritableDatabase();
                if (db != null) {
                    // whereArgs fill the ? placeholders in whereCause, in order.
                    res = db.update(tableName, values, whereCause, whereArgs);
                }
            } catch (Exception e) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.update");
                DatabaseErrorException.printException(SqliteDBHelper.class, e.getMessage(), e);
            } finally {
                try {
                    // As in insert, the caller's values are emptied afterwards.
                    values.clear();
                } catch (Exception e) {
                    Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.update2");
                }
                closeDatabase(db);
            }
            return res;
        }
    }

    /**
     * Close errors are logged at verbose level and ignored, so they never replace the operation's
     * result.
     */
    private static void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                Log.v(LogConst.TAG_DATABASE, "SqliteDBHelper.closeDatabase");
            }
        }
    }

}
