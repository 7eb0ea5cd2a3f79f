/*
 * Recommendation block showing app cards in one or two rows from an AppRecommends item. Callers
 * give an AppCollectionAdapter its data with setData and pass it to setAdapter. setAdapter picks
 * the row count from the list size, binds each card and records each card view id against its list
 * position. One shared click listener turns a clicked card back into its list item and position
 * for the AsOnClickListener.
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
import com.yunos.tv.app.widget.focus.FocusLinearLayout;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.app.widget.round.RoundedImageView;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.adapter.entity.AsOnClickListener;
import com.yunos.tv.appstore.adapter.entity.RecType;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.LocalResManager;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.StringUtil;

import java.util.HashMap;

public class AppCollectionView extends FocusRelativeLayout {

    /**
     * Six card ids. One-row mode uses indexes 0, 2 and 4 (view1_1, view1_2, view1_3); two-row mode
     * uses all six, so list position i goes to sItems[i].
     */
    private static final int[] sItems = {R.id.view1_1, R.id.view2_1,
                                         R.id.view1_2, R.id.view2_2,
                                         R.id.view1_3, R.id.view2_3};
    private LayoutInflater mInflater;
    private View rootView;
    private FocusLinearLayout layout1;
    private FocusLinearLayout layout2;
    private AppCollectionAdapter mAdapter;
    private AsOnClickListener mClickListener;

    public AppCollectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AppCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppCollectionView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = mInflater.inflate(R.layout.app_collection_view, null);
        this.addView(rootView);
        layout1 = (FocusLinearLayout) rootView.findViewById(R.id.layout1);
        layout2 = (FocusLinearLayout) rootView.findViewById(R.id.layout2);
        this.setFocusable(true);
    }

    /**
     * Holds the bound recommendations and a map from card view id to position in recAppList,
     * filled by setAdapter and read on click.
     */
    public class AppCollectionAdapter {
        private RecItem.AppRecommends datas;
        private HashMap<Integer, Integer> mAppListItemIndexMap = new HashMap<Integer, Integer>();

        public void clearMap() {
            mAppListItemIndexMap.clear();
        }

        /**
         * Returns -1 for an unmapped id.
         */
        public int getItemViewPosition(int id) {
            Integer position = mAppListItemIndexMap.get(id);
            return position != null ? position : -1;
        }

        /**
         * Items that are not AppRecommends are ignored, keeping earlier data.
         */
        public void setData(RecItem recItem) {
            if (recItem instanceof RecItem.AppRecommends) {
                this.datas = (RecItem.AppRecommends) recItem;
            }
        }
    }

    /**
     * Three to five apps give one row with the first three; six or more give two rows with the
     * first six, so seven apps show positions 0 to 5. Fewer than three apps, no data or a null
     * adapter hides both rows and returns false. Entries are only added to the map here; clearMap
     * removes earlier ones.
     */
    public Boolean setAdapter(AppCollectionAdapter adapter) {
        if (adapter != null) {
            mAdapter = adapter;
            if ((mAdapter.datas != null) && (mAdapter.datas.recAppList.size() >= 3)) {
                int i = 0;
                int j = 0;
                this.setFocusable(true);
                if (mAdapter.datas.recAppList.size() < 6) {
                    //show 1 row
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    // j walks 0, 2, 4 while i walks 0, 1, 2, so item 1 lands on view1_2.
                    for (i = 0, j = 0; i < 3; i++, j += 2) {
                        mAdapter.mAppListItemIndexMap.put(sItems[j], i);
                        showItemInfo(sItems[j], mAdapter.datas.recAppList.get(i));
                    }
                } else {
                    //show 2 rows
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.VISIBLE);
                    // Positions follow array order, so item 1 lands on view2_1 and item 2 on
                    // view1_2.
                    for (i = 0; i < 6; i++) {
                        mAdapter.mAppListItemIndexMap.put(sItems[i], i);
                        showItemInfo(sItems[i], mAdapter.datas.recAppList.get(i));
                    }
                }
                return true;
            }
        }
        // Turning off focus keeps the hidden block from taking focus.
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        this.setFocusable(false);
        return false;
    }

    public void setOnItemClickListener(AsOnClickListener l) {
        this.mClickListener = l;
    }

    /**
     * Same card binding as AppCategoryView, but it reads the fields of an AppRecommends item
     * directly: default icon first, then the loaded icon, name, download count, rating and tag.
     */
    private void showItemInfo(int itemViewId, RecItem.AppRecommends.Item appInfo) {
        AppInfoCardLayout itemView = (AppInfoCardLayout) rootView.findViewById(itemViewId);
        itemView.setOnClickListener(mOnClickListener);
        //app icon
        ASRoundedImageView iconView = (ASRoundedImageView) itemView.findViewById(R.id.app_icon);
        iconView.setImageDrawable(LocalResManager.instance().getDefaultAppIcon());
        String iconImgUrl = appInfo.appIcon;
        ImageHandler.display(
                ImageOptions.createImgParam(iconImgUrl, ResUtil.CARD_IMG_LIST_W, ResUtil.CARD_IMG_LIST_H),
                new OnImageLoadListener(iconView) {
                    @Override
                    public void onLoadFail(View view, ImageLoadParam param) {
                        super.onLoadFail(view, param);
                    }

                    @Override
                    public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                        // Both the view and the load result must be present before the bitmap is
                        // set.
                        if (view != null && loadResult != null) {
                            ((RoundedImageView)view).setImageBitmap(loadResult.bitmap);
                        }
                    }
                });

        //app name
        TextView nameView = (TextView) itemView.findViewById(R.id.app_name);
        nameView.setText(appInfo.appName);
        //download times
        TextView downloadTimesView = (TextView) itemView.findViewById(R.id.download_times);
        downloadTimesView.setText(
                "下载次数: " + ((appInfo.downloadTimes != null) ? appInfo.downloadTimes : ""));
        //rating
        RatingBar ratingBarView = (RatingBar) itemView.findViewById(R.id.ratingbar);
        ratingBarView.setRating(appInfo.appScore);
        setUpTips((TextView) itemView.findViewById(R.id.app_status), appInfo.appTag);
    }

    /**
     * Blank tips set INVISIBLE rather than GONE, so the card layout does not shift.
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
     * Every click here comes from a card, since only showItemInfo attaches this listener. The
     * position comes from the id map, and the list item at that position is reported with the
     * block's rank.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((mClickListener != null) && (mAdapter != null)) {
                    int itemPosition = mAdapter.getItemViewPosition(v.getId());
                    RecItem.AppRecommends.Item info = mAdapter.datas.recAppList.get(itemPosition);
                    mClickListener.onPositionClick(
                            RecType.APP_RECOMMENDS,
                            info,
                            mAdapter.datas.rank,
                            itemPosition);
            }
        }
    };
}
