/*
 * Base activity that tags logs with the class name and shows or hides views with null checks. It
 * also opens the app detail page, and reports page entry and exit to user tracking on resume and
 * pause.
 */
package com.yunos.tv.appstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.yunos.tv.appstore.activity.AppDetailActivity;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.as.lib.ALog;

/**
 * 页面基类: logging, view visibility, the detail page and page tracking.
 */
public class ASBaseActivity extends Activity implements UserTrackHelper.DynamticPageName {

    /**
     * Subclasses may override this for a fixed tag, as SearchActivity does.
     */
    protected String getTag() {
        return getClass().getSimpleName();
    }

    protected void logd(String msg) {
        ALog.d(getTag(), msg);
    }

    protected void showView(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    protected void hideView(View v) {
        if (v != null) {
            // GONE rather than INVISIBLE, so the hidden view takes no layout space.
            v.setVisibility(View.GONE);
        }
    }

    protected void startDetail(String packageName, String appName) {
        startDetail(this, packageName, appName);
    }

    public static void startDetail(Context ctx, String packageName, String appName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(ctx, AppDetailActivity.class);
        intent.putExtra(AppDetailActivity.KEY_PKNAME, packageName);
        intent.putExtra(AppDetailActivity.KEY_APPNAME, appName);
        // A context that is not an activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    public String getDynamicPageName() {
        // Subclasses can override this to report a fixed name, as SearchActivity does with
        // "search".
        return UserTrackHelper.getSimpleActivityName(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entry is paired with leave in onPause, so each visible spell of the page is tracked
        // once.
        UserTrackHelper.enter(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserTrackHelper.leave(this);
    }
}
