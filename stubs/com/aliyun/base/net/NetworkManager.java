/*
 * Stand-in for the network manager of the aliyun base network library (outside code, not served
 * by any registry). It reports the connectivity that Android's ConnectivityManager reports and,
 * once init(Context) has registered it for connectivity broadcasts, tells its listeners when that
 * changes. Before init it has no ConnectivityManager and reports connected.
 */
package com.aliyun.base.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkManager {

    public interface INetworkListener {
        void onNetworkChanged(boolean isConnected, NetConnectionType lastType, NetConnectionType currentType);
    }

    private static final NetworkManager INSTANCE = new NetworkManager();

    private final CopyOnWriteArrayList<INetworkListener> listeners = new CopyOnWriteArrayList<INetworkListener>();
    private ConnectivityManager connectivityManager;
    private NetConnectionType lastType;

    public static NetworkManager instance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        lastType = getConnectionType();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetConnectionType current = getConnectionType();
                NetConnectionType last = lastType;
                if (current == last) {
                    return;
                }
                lastType = current;
                for (INetworkListener l : listeners) {
                    l.onNetworkChanged(current != NetConnectionType.NONE, last, current);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isNetworkConnected() {
        return getConnectionType() != NetConnectionType.NONE;
    }

    private NetConnectionType getConnectionType() {
        if (connectivityManager == null) {
            return NetConnectionType.OTHER;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetConnectionType.NONE;
        }
        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
            return NetConnectionType.WIFI;
        case ConnectivityManager.TYPE_MOBILE:
            return NetConnectionType.MOBILE;
        case ConnectivityManager.TYPE_ETHERNET:
            return NetConnectionType.ETHERNET;
        default:
            return NetConnectionType.OTHER;
        }
    }

    public void registerStateChangedListener(INetworkListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterStateChangedListener(INetworkListener listener) {
        listeners.remove(listener);
    }
}
