/*
 * Adapter for recommendation slots: LocationData gives each slot's size and view type, and a
 * RecItem.Recommends gives its content. getView shows a default app icon scaled to the slot, then
 * loads the recommendation image at the slot's width and height. It hides the icon once the image
 * arrives, so a failed load leaves the icon in place. Items in datas.positionList are read by the
 * same position as the layout items.
 */
package com.yunos.tv.appstore.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.app.widget.adapter.LocationAdapter;
import com.yunos.tv.app.widget.adapter.LocationData;
import com.yunos.tv.app.widget.adapter.LocationItem;
import com.yunos.tv.app.widget.adapter.SpecificLocationItem;
import com.yunos.tv.app.widget.round.RoundedImageView;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.widget.ASFocusFrameLayout;
import com.yunos.tv.appstore.widget.ASRoundedImageView;

/**
 * 
 * 类描述：动态推荐位Adapter
 * 
 */
public class DynamicLocationAdapter extends LocationAdapter<LocationData> {

    /**
     * Set only by setData and only when the RecItem is a Recommends; any other RecItem leaves the
     * previous value.
     */
    public RecItem.Recommends datas;

    public DynamicLocationAdapter(Context context, LocationData data) {
        super(context, data);
    }

    public void setData(RecItem datas) {
        if (datas instanceof RecItem.Recommends) {
            this.datas = (RecItem.Recommends) datas;
        }
    }

    @Override
    public int getCount() {
        return mLocationData.getDataCount();
    }

    @Override
    public LocationItem getItem(int position) {
        // An out-of-range position returns a zero-sized item instead of throwing.
        if (position >= 0 && position < getCount()) {
            return mLocationData.getItem(position);
        } else {
            return new SpecificLocationItem(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        LocationItem item = getItem(position);
        // A null item is reported as view type 0.
        if (item == null) {
            return 0;
        }
        return item.getType();
    }

    @Override
    public int getViewTypeCount() {
        return mLocationData.getViewTypeCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ASFocusFrameLayout layout = null;
        if (convertView == null) {
            layout = (ASFocusFrameLayout) mInflater.inflate(R.layout.location_item, null);
        } else {
            layout = (ASFocusFrameLayout) convertView;
        }
        LocationItem item = getItem(position);
        if (item != null) {
            // Reads the recommendation by the same index as the layout item, so datas must have
            // been set and must have at least getCount() entries.
            RecItem.Recommends.Item recommendInfo = datas.positionList.get(position);
            showRecommendInfo(layout, recommendInfo, item.getWidth(), item.getHeight());
        }
        // Applied on every bind, so recycled views get the same focus padding.
        initFocusPadding(layout);
        return layout;
    }

    private void initFocusPadding(ASFocusFrameLayout view) {
        int left = ResUtil.getDimension(R.dimen.activity_focus_left_padding);
        int top = ResUtil.getDimension(R.dimen.activity_focus_top_padding);
        int right = ResUtil.getDimension(R.dimen.activity_focus_right_padding);
        int bottom = ResUtil.getDimension(R.dimen.activity_focus_bottom_padding);
        view.setManualPadding(left, top, right, bottom);
    }

    /**
     * 
     * 功能描述:设置推荐项数据
     * 
     * @param itemView 推荐项view
     * @param recommendInfo 推荐项数据
     */
    private void showRecommendInfo(View itemView, final RecItem.Recommends.Item recommendInfo, int width, int height) {
        final ASRoundedImageView bgView = (ASRoundedImageView) itemView.findViewById(R.id.background);
        // 设置icon的图
        BitmapDrawable defaultIcon = LocalResManager.instance().getDefaultAppIcon();
        final ImageView defaultIconView = (ImageView) itemView.findViewById(R.id.default_icon);
        int size = ResUtil.getDimension(R.dimen.default_icon_size_small);
        // The icon uses the small size unless the slot is taller than default_icon_size_miax_h, in
        // which case it uses the large size.
        if (height > ResUtil.getDimension(R.dimen.default_icon_size_miax_h)) {
            size = ResUtil.getDimension(R.dimen.default_icon_size_large);
        }
        // Creates a new scaled copy of the shared default icon on every bind, using size for both
        // width and height.
        defaultIconView.setImageBitmap(Bitmap.createScaledBitmap(defaultIcon.getBitmap(),size,size,false));
        defaultIconView.setVisibility(View.VISIBLE);
        String bgImgUrl = recommendInfo.recommendImage;
        ImageHandler.display(ImageOptions.createImgParam(bgImgUrl, width, height), new OnImageLoadListener(bgView){
            @Override
            public void onLoadFail(View view, ImageLoadParam param) {
                super.onLoadFail(view, param);
            }
            @Override
            public void onLoadComplete(View image, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                // Hides the default icon only when an image actually arrived; the failure path
                // leaves it visible.
                if (image != null && loadResult != null) {
                    RoundedImageView imageView = (RoundedImageView) image;
                    defaultIconView.setVisibility(View.INVISIBLE);
                    imageView.setImageBitmap(loadResult.bitmap);
                }
            }

        });
    }

}
