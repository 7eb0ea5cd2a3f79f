/*
 * Adapter for the screenshot strip of an app detail page. getView loads each screenshot image
 * asynchronously at ResUtil.SHOT_VIEW_W by SHOT_VIEW_H and, on success, caches the bitmap under
 * its position. getThumBitmap returns those cached bitmaps. clear() empties the cache and sets it
 * to null, so loads that finish afterwards are shown but no longer cached.
 */
package com.yunos.tv.appstore.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.widget.ASFocusFrameLayout;
import com.yunos.tv.appstore.widget.ASRoundedImageView;
import com.yunos.tv.as.lib.ALog;

import java.util.ArrayList;

public class DetailShotListAdapter extends BaseAdapter {
    private static final String TAG = "DetailShotListAdapter";

    private ArrayList<_DetailData.ScreenShot> mShotList;
    private LayoutInflater mInflater;
    /**
     * Position -> loaded bitmap; an entry appears only after that position's image has loaded
     * successfully.
     */
    private SparseArray<Bitmap> mShotBitmaps = new SparseArray<Bitmap>();

    public DetailShotListAdapter(ArrayList<_DetailData.ScreenShot> list, Activity activity) {
        mShotList = list;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 清除所有缓存图片数据
     */
    public void clear() {
        if (mShotBitmaps != null) {
            mShotBitmaps.clear();
        }
        // Setting the field to null makes later load callbacks skip caching through the check in
        // onLoadComplete.
        mShotBitmaps = null;
    }

    @Override
    public int getCount() {
        return mShotList.size();
    }

    @Override
    public Object getItem(int position) {
        return mShotList.get(position);
    }

    /**
     * 
     * 功能描述:获取指定位置快照预览bitmap
     */
    public Bitmap getThumBitmap(int position) {
        // Returns null for a position whose image has not finished loading.
        return mShotBitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ASFocusFrameLayout itemView;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_shotlist, null);
            itemView = (ASFocusFrameLayout) convertView;
        } else {
            itemView = (ASFocusFrameLayout) convertView;
        }
        itemView.setFocusable(true);
        itemView.setScale(false);
        // Focus padding and the focusable and no-scale settings are reapplied on every bind,
        // including for recycled views.
        initFocusPadding(itemView);
        final ASRoundedImageView shotView = (ASRoundedImageView) itemView.findViewById(R.id.shot_view);
        // Captured so the callback stores the bitmap under the position it was requested for, even
        // if the view is rebound meanwhile.
        final int shotIndex = position;
        ImageHandler.display(ImageOptions.createImgParam(mShotList.get(position).targetResAddr, ResUtil.SHOT_VIEW_W, ResUtil.SHOT_VIEW_H), new OnImageLoadListener(shotView){
            @Override
            public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam parma) {
                // A null result leaves the image view and the cache unchanged.
                if (shotView != null && loadResult != null) {
                    shotView.setImageBitmap(loadResult.bitmap);
                    if (mShotBitmaps != null) {
                        mShotBitmaps.put(shotIndex, loadResult.bitmap);
                    }
                }
            }
            @Override
            public void onLoadFail(View view, ImageLoadParam param) {
                ALog.d(TAG, "screen shot load fail, position: "+shotIndex);
                super.onLoadFail(view, param);
            }
        });

        return itemView;
    }

    private void initFocusPadding(ASFocusFrameLayout view) {
        int left = ResUtil.getDimension(R.dimen.shot_focus_left_padding);
        int top = ResUtil.getDimension(R.dimen.shot_focus_top_padding);
        int right = ResUtil.getDimension(R.dimen.shot_focus_right_padding);
        int bottom = ResUtil.getDimension(R.dimen.shot_focus_bottom_padding);
        view.setManualPadding(left, top, right, bottom);
    }
}
