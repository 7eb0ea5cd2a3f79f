/*
 * Registers one static receiver for package added, replaced and removed broadcasts and passes the
 * added and removed events to every registered PackageActionListener. init must be called with a
 * Context before any event can arrive. onReceive only posts a task to InnerDataMgr; that task
 * reads the action and package name and notifies the listeners. Replaced events are only logged.
 */
package com.yunos.tv.appstore.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.yunos.tv.appstore.business.InnerDataMgr;
import com.yunos.tv.as.lib.ALog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 包管理 安装 卸载的 广播的接收
 */
public class PackageActionMgr
{

    /**
     * A listener registered twice is kept once. Listeners are called on the InnerDataMgr task
     * thread, not the main thread, so the set may change while it is iterated.
     */
    private static Set<PackageActionListener> listeners = new CopyOnWriteArraySet<PackageActionListener>();

    public static void registerListener(PackageActionListener listener)
    {
        listeners.add(listener);
    }

    public static void unRegisterListener(PackageActionListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    public static void init(Context context)
    {
        ALog.d("install", "registerReceiver");
        registerReceiver(context);
    }

    private static void registerReceiver(Context context)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so the filter must declare this data scheme or
        // it would not match them.
        intentFilter.addDataScheme("package");
        intentFilter.setPriority(1000);
        context.registerReceiver(instance, intentFilter);
    }

    private static BroadcastReceiver instance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            ALog.i("install", "onReceive : " + intent.getDataString());
            // The work is moved off the receiver's thread; intent is final so that the posted
            // Runnable can read it.
            InnerDataMgr.getInstance().postTask(new Runnable() {
                @Override
                public void run()
                {
                    String action = intent.getAction();
                    // getDataString has the form package:<name>; dropping the first 8 characters,
                    // the length of "package:", leaves the name, so package:a.b gives a.b.
                    String packageName = intent.getDataString().substring(8);

                    if (action.equals(Intent.ACTION_PACKAGE_ADDED))
                    {
                    	for(PackageActionListener listener:listeners){
                            listener.onPackageAdded(packageName);
                        }
                    }

                    else if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
                    {
                    	for(PackageActionListener listener:listeners){
                            listener.onPackageRemoved(packageName);
                        }
                    } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
                    {
                        ALog.i("install", " packageName " + " ACTION_PACKAGE_REPLACED");
                    }
                }
            });

        }
    };

    /**
     * Both callbacks receive the bare package name.
     */
    public static interface PackageActionListener
    {
        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);
    }

}
