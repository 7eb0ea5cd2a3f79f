/*
 * Adapter for app cards that show install or download state. It turns a server list into
 * AppInfoWithStateDO items and fills in each item's status and progress from AppStatusManager. The
 * constructor registers the adapter as a status listener, so each later change updates the
 * matching items and the card views already bound. releaseResource unregisters it. Each bound view
 * is recorded by position so that onStatusChanged can refresh it in place without rebinding the
 * list.
 */
package com.yunos.tv.appstore.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.business.AppStatus;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.net.obj.AppInfoWithStateDO;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.widget.AppInfoWithActionItemView;
import com.yunos.tv.as.lib.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppInfoWithActionListAdapter extends BaseAdapter implements AppStatusManager.IAppStatusChangeListener {

    final private static String TAG = "AppInfoWithActionListAdapter";
    private final boolean mIsHaveTitle;
    private final LayoutInflater mInflater;
    private com.yunos.tv.appstore.widget.AppInfoWithActionItemView.AppInfoWithActionClickListener mListener;
    /**
     * Backing list: importNewData clears and refills it, and useMockObjects replaces it with 10
     * mock objects.
     */
    List<AppInfoWithStateDO> appInfoWithStateDOs = new ArrayList<AppInfoWithStateDO>();
    /**
     * Maps position to the view last bound there. A recycled view can appear under several
     * positions, which is why onStatusChanged filters with isSameApk.
     */
    HashMap<Integer, AppInfoWithActionItemView> mAppViews = new HashMap<Integer, AppInfoWithActionItemView>();
    private final Context context;

    public void setClickListener(AppInfoWithActionItemView.AppInfoWithActionClickListener mListener) {
        this.mListener = mListener;
    }

    public AppInfoWithActionListAdapter(Context context, boolean isHaveTitile) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        mIsHaveTitle = isHaveTitile;
        AppStatusManager.getInstance().registerListener(this);
        // App状态检查
        refreshAppStatus();
    }

    public void useMockObjects() {
        appInfoWithStateDOs.clear();
        appInfoWithStateDOs = AppInfoWithStateDO.getMockObjects(10);
        notifyDataSetChanged();
    }

    /**
     * Unlike useMockObjects, this does not call notifyDataSetChanged itself.
     */
    public void importNewData(List<AppServerInfo> listFromServer) {
        appInfoWithStateDOs.clear();
        for (AppServerInfo appInfo : listFromServer) {
            appInfoWithStateDOs.add(new AppInfoWithStateDO.Builder().fromAppServerInfo(appInfo));
        }
        // App状态检查
        refreshAppStatus();
    }

    /**
     * First updates the downloaded-file status for all package names in one call, then reads each
     * item's status and progress from AppStatusManager by package name.
     */
    private void refreshAppStatus() {
        ArrayList<String> pkgs = new ArrayList<String>(appInfoWithStateDOs.size());
        for (AppInfoWithStateDO obj : appInfoWithStateDOs) {
            pkgs.add(obj.getPackageName());
        }
        DownloadHelper.updateDownloadedFileStatus(pkgs);
        for (AppInfoWithStateDO obj : appInfoWithStateDOs) {
            obj.setStatus(AppStatusManager.getCurrentStatus(obj.getPackageName()));
            obj.setProgress(AppStatusManager.getProgress(obj.getPackageName()));
        }
    }

    @Override
    public int getCount() {
        return appInfoWithStateDOs.size();
    }

    @Override
    public Object getItem(int position) {
        return appInfoWithStateDOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item object's hashCode, so items rebuilt by importNewData get new ids.
        return appInfoWithStateDOs.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.app_rank_item_view, parent, false);
        }
        // The inflated layout root, or a recycled view, must be an AppInfoWithActionItemView; any
        // other view is rejected with an AssertionError.
        if (!(convertView instanceof AppInfoWithActionItemView)) {
            throw new AssertionError("wrong view type;");
        }

        AppInfoWithActionItemView targetView = (AppInfoWithActionItemView) convertView;
        mAppViews.put(position, targetView);
        AppInfoWithStateDO obj = (AppInfoWithStateDO) getItem(position);
        targetView.setNewData(obj, position);
        if (!mIsHaveTitle) {
            targetView.dispearTitleAndBadge();
        }
        fixCardLayoutParams(targetView, position);
        // Clearing first ensures that a recycled view does not keep a listener from an earlier
        // bind when mListener is null.
        targetView.clearItemClickListener();
        if (mListener != null) {
            targetView.registerItemClickListener(mListener);
        }
        return convertView;
    }

    /**
     * 更新APP项的宽高
     * 
     * @param cardCounter 项的位置，首项使用单独的左边距
     */
    private void fixCardLayoutParams(View view, int cardCounter) {
        int width = context.getResources().getDimensionPixelOffset(R.dimen.rank_card_width);
        int right_margin = context.getResources().getDimensionPixelOffset(R.dimen.rank_app_margin_right);
        int left_margin = context.getResources().getDimensionPixelOffset(R.dimen.rank_app_margin_first_left);

        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        marginParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        marginParams.width = width;
        // Both margins are applied as left margins: card 0 uses rank_app_margin_first_left and
        // every later card uses rank_app_margin_right, with no right margin.
        if (cardCounter == 0) {
            marginParams.setMargins(left_margin, 0, 0, 0);
        } else {
            marginParams.setMargins(right_margin, 0, 0, 0);
        }

        // The margins are wrapped into LinearLayout params centred by gravity, replacing whatever
        // params the view had.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
        layoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(layoutParams);
    }

    // 释放ListAdapter资源。本版本是APP下载状态变化的回调，应该在Activity().finish的时候调用。
    public void releaseResource() {
        AppStatusManager.getInstance().unRegisterListener(this);
    }

    @Override
    public void onStatusChanged(AppStatus info) {
        // Every item with a matching package name is updated, so duplicates stay in step. The
        // bound views are then refreshed from their own data, without calling
        // notifyDataSetChanged.
        for (AppInfoWithStateDO app : appInfoWithStateDOs) {
            if (app.getPackageName().equals(info.getPackageName())) {
                app.setProgress(info.getProgress());
                app.setStatus(info.getStatus());
            }
        }
        for (AppInfoWithActionItemView view : mAppViews.values()) {
            if (view.isSameApk(info.getPackageName())) {
                view.updateAppStatus();
            }
        }
        ALog.d(TAG, "App status changed: " + info);
    }
}
