/*
 * Sets up shared services when the process starts and tracks the resumed activity, so that dialogs
 * can be shown over it. onCreate publishes the instance first, then registers the tracker and
 * initialises config, network, security, tracking, images, data and the wireless install server in
 * that order. The lifecycle callbacks write mActivity and the network dialog reads it. Toasts and
 * dialogs are posted to the main looper, so callers on any thread may request them.
 */
package com.yunos.tv.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.aliyun.base.net.NetworkManager;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.business.DataMgr;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.appstore.net.SecurityBox;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.wifi.WebServer;

/**
 * 应用入口: readies what the rest of the code expects, and keeps the activity in front.
 */
public class ASApplication extends Application {

    /**
     * Volatile because getInstance and getContext may be called from any thread; it is null until
     * onCreate runs.
     */
    private static volatile ASApplication sInstance;

    /**
     * Bound to the main looper, so UI work posted from worker threads runs on the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private Activity mActivity;

    /**
     * Kept so that a second request does not stack a new dialog over one still showing.
     */
    private AlertDialog mNetWorkDialog;

    public static ASApplication getInstance() {
        return sInstance;
    }

    /**
     * Returns the Application itself, not an activity, so it cannot host dialogs; it is null
     * before onCreate.
     */
    public static Context getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below, so getContext already answers while they run.
        sInstance = this;
        registerActivityLifecycleCallbacks(new ActivityTracker());
        Config.init(this);
        NetworkManager.instance().init(this);
        SecurityBox.init(this);
        // Must follow Config.init, since isEnableUserTrack reads the config set up there.
        UserTrackHelper.setEnable(Config.isEnableUserTrack());
        UserTrackHelper.init(this);
        ImageHandler.init(this);
        DataMgr.getInstance().init(this);
        WebServer.init(this);
    }

    /**
     * @return the activity in front, null when none is resumed
     */
    public Context getActivityContext() {
        return mActivity;
    }

    /**
     * 网络未连接对话框, on the activity in front; one at a time.
     */
    public void showNetWorkDialog(final boolean finishOnCancel) {
        // The request is always queued, even from the main thread, so the dialog is built after
        // the current work finishes.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // mActivity is read when the task runs, not when it was requested. Null means no
                // activity is resumed, and nothing is shown.
                final Activity activity = mActivity;
                if (activity == null || (mNetWorkDialog != null && mNetWorkDialog.isShowing())) {
                    return;
                }
                mNetWorkDialog = new AlertDialog.Builder(activity).setTitle(R.string.netdialog_title)
                        .setMessage(R.string.network_dialog_message)
                        .setPositiveButton(R.string.network_dialog_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The settings screen opens over the current activity; the
                                    // dialog itself closes on the click.
                                    activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                } catch (ActivityNotFoundException e) {
                                    // no settings screen
                                }
                            }
                        })
                        .setNegativeButton(R.string.network_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With finishOnCancel false, as SearchActivity passes, cancel only
                                // closes the dialog and the page stays.
                                if (finishOnCancel) {
                                    activity.finish();
                                }
                            }
                        }).create();
                mNetWorkDialog.show();
            }
        });
    }

    public static void showToast(final String msg, final int duration) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast shows even with no activity in front.
                Toast.makeText(getContext(), msg, duration).show();
            }
        });
    }

    /**
     * Only resume and pause matter here: together they keep mActivity pointing at the activity in
     * front.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clears only when the pausing activity is the tracked one, so a pause that arrives
            // after another activity resumed keeps the newer one.
            if (mActivity == activity) {
                mActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
