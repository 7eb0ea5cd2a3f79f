/*
 * Card row for one app category: a title, a more button and three app cards filled from a
 * CategoryAppRecommends item. Callers create an AppCategoryAdapter, give it data with setData,
 * then pass it to setAdapter. setAdapter binds the first three apps and records which card view id
 * holds which list position. Clicks on the cards or the more button go through one listener, which
 * looks up that position and reports it to the AsOnClickListener set with setOnItemClickListener.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.app.widget.round.RoundedImageView;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.adapter.entity.AsOnClickListener;
import com.yunos.tv.appstore.adapter.entity.RecType;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.StringUtil;

import java.util.HashMap;

public class AppCategoryView extends FocusRelativeLayout {

    /**
     * Card view ids in display order; the index in this array is the position in appList bound to
     * that card.
     */
    private static final int[] sItems = { R.id.view1, R.id.view2, R.id.view3 };
    private LayoutInflater mInflater;
    private View rootView;
    private TextView categoryText;
    private TextView moreButton;
    private AppCategoryAdapter mAdapter;
    private AsOnClickListener mClickListener;

    public AppCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AppCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppCategoryView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as a child, so its visibility controls the
        // whole row.
        rootView = mInflater.inflate(R.layout.app_category_view, null);
        this.addView(rootView);
        categoryText = (TextView) rootView.findViewById(R.id.category_text);
        moreButton = (TextView) rootView.findViewById(R.id.more_btn);
        this.setFocusable(true);
    }

    /**
     * Holds the bound category data and a map from card view id to position in appList; setAdapter
     * fills the map and the click listener reads it.
     */
    public class AppCategoryAdapter {
        private RecItem.CategoryAppRecommends.Item datas;
        private HashMap<Integer, Integer> mAppListItemIndexMap = new HashMap<Integer, Integer>();

        public void clearMap() {
            mAppListItemIndexMap.clear();
        }

        /**
         * Returns -1 for an id that setAdapter has not mapped.
         */
        public int getItemViewPosition(int id) {
            Integer position = mAppListItemIndexMap.get(id);
            return position != null ? position : -1;
        }

        /**
         * Other RecItem types are ignored and leave any earlier data in place.
         */
        public void setData(RecItem recItem) {
            if (recItem instanceof RecItem.CategoryAppRecommends.Item) {
                this.datas = (RecItem.CategoryAppRecommends.Item) recItem;
            }
        }
    }

    /**
     * Needs an adapter whose data has at least three apps, and only the first three are shown. For
     * example, a list of five apps binds positions 0, 1 and 2 to view1, view2 and view3. The
     * adapter is kept even when the data is too short.
     */
    public Boolean setAdapter(AppCategoryAdapter adapter) {
        if (adapter != null) {
            mAdapter = adapter;
            if ((mAdapter.datas != null) && (mAdapter.datas.appList.size() >= 3)) {
                rootView.setVisibility(View.VISIBLE);
                showCategoryTitle();
                //show app list info, 3 items
                for (int i = 0; i < 3; i++) {
                    mAdapter.mAppListItemIndexMap.put(sItems[i], i);
                    showItemInfo(sItems[i], mAdapter.datas.appList.get(i));
                }
                return true;
            }
        }
        // Reached for a null adapter, missing data or fewer than three apps; the row is hidden and
        // false is returned.
        rootView.setVisibility(View.GONE);
        rootView.setFocusable(false);
        return false;
    }

    public void setOnItemClickListener(AsOnClickListener l) {
        this.mClickListener = l;
    }

    private void showCategoryTitle() {
        categoryText.setText(mAdapter.datas.catTitle);
        moreButton.setOnClickListener(mOnClickListener);
    }

    /**
     * Shows the default icon first, then requests the icon at card list size and swaps it in when
     * the load completes.
     */
    private void showItemInfo(int itemViewId, AppServerInfo appInfo) {
        AppInfoCardLayout itemView = (AppInfoCardLayout) rootView.findViewById(itemViewId);
        itemView.setOnClickListener(mOnClickListener);
        //app icon
        ASRoundedImageView iconView = (ASRoundedImageView) itemView.findViewById(R.id.app_icon);
        iconView.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
        String iconImgUrl = appInfo.getAppIcon();
        ImageHandler.display(
                ImageOptions.createImgParam(iconImgUrl, ResUtil.CARD_IMG_LIST_W, ResUtil.CARD_IMG_LIST_H),
                new OnImageLoadListener(iconView) {
                    @Override
                    public void onLoadFail(View view, ImageLoadParam param) {
                        super.onLoadFail(view, param);
                    }

                    @Override
                    public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                        if (view != null) {
                            ((RoundedImageView)view).setImageBitmap(loadResult.bitmap);
                        }
                    }
                });

        //app name
        TextView nameView = (TextView) itemView.findViewById(R.id.app_name);
        nameView.setText(appInfo.getAppName());
        //download times
        TextView downloadTimesView = (TextView) itemView.findViewById(R.id.download_times);
        // A null download count leaves only the label.
        downloadTimesView.setText(
                "下载次数: " + ((appInfo.getDownloadTimes() != null) ? appInfo.getDownloadTimes() : ""));
        //rating
        RatingBar ratingBarView = (RatingBar) itemView.findViewById(R.id.ratingbar);
        ratingBarView.setRating(appInfo.appScore);
        setUpTips((TextView) itemView.findViewById(R.id.app_status), appInfo.getAppTag());
    }

    /**
     * Blank tips hide the tag with INVISIBLE, so the card keeps its layout space.
     */
    protected void setUpTips(TextView tipsView, String tips) {
        if (!StringUtil.isBlank(tips)) {
            tipsView.setText(tips);
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only while both a listener and an adapter are set. The more button reports the whole
     * category item with position 3, one past the last card. A card reports its app and its mapped
     * position.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((mClickListener != null) && (mAdapter != null)) {
                if (v == moreButton) {
                    mClickListener.onPositionClick(
                            RecType.CATEGORY_APP_RECOMMENDS,
                            mAdapter.datas,
                            mAdapter.datas.rank,
                            3);
                } else {
                    // The view id maps back to the position stored by setAdapter; for example,
                    // R.id.view2 gives 1.
                    int itemPosition = mAdapter.getItemViewPosition(v.getId());
                    AppServerInfo info = mAdapter.datas.appList.get(itemPosition);
                    mClickListener.onPositionClick(
                            RecType.CATEGORY_APP_RECOMMENDS,
                            info,
                            mAdapter.datas.rank,
                            itemPosition);
                }
            }
        }
    };
}
