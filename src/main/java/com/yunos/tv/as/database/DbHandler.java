/*
 * Runs table updates on the looper it is built with: an ACTION_UPDATE_TABLE message calls update()
 * on msg.obj, which must be a DataTable, and other codes are ignored.
 */
package com.yunos.tv.as.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class DbHandler extends Handler {
    public static final int ACTION_CREATE_DATABASE = 1;

    public static final int ACTION_CREATE_TABLE = 2;

    public static final int ACTION_UPDATE_TABLE = 3;

    public DbHandler(Context context, Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ACTION_UPDATE_TABLE) {
            ((DataTable)msg.obj).update();
        }
    }

}
