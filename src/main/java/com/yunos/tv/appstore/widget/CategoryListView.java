/*
 * Shows a vertical focus list of category tiles, each with a logo image and a name, for one
 * category recommendation item. CategoryListAdapter copies the item's categories and pads the copy
 * with an extra entry at each end. Those two rows are drawn invisible and disabled, so the real
 * categories sit between them. A click on a real row is reported to the listener with the
 * category, the item's rank and the row index shifted back by one to undo the leading padding.
 * getCount reads the copied list, so setData must have run with a category item before the adapter
 * is handed to setAdapter.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.app.widget.round.RoundedImageView;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.adapter.entity.AsOnClickListener;
import com.yunos.tv.appstore.adapter.entity.RecType;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryListView extends FocusRelativeLayout{
    
    private ASFocusListView mListView;
    private LayoutInflater mInflater;
    private CategoryListAdapter mAdapter;
    private AsOnClickListener mClickListener;
    
    public CategoryListView(Context context) {
        super(context);
        init(context);
    }

    public CategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CategoryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化分类列表
     */
    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // 关联xml的对象
        View parent = mInflater.inflate(R.layout.category_focus_list, this, true);
        mListView = (ASFocusListView) parent.findViewById(R.id.list_category);
        mListView.setSpacing(ResUtil.getDimension(R.dimen.category_list_spacing));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mClickListener != null && mAdapter != null){
                    mClickListener.onPositionClick(RecType.CATEGORYS,mAdapter.datas.categoryList.get(position), mAdapter.datas.rank ,position - 1);
                }
            }
        });
        setFocusable(true);
    }
    
    /**
     * 设置分类数据的Adapter
     */
    public void setAdapter(CategoryListAdapter adapter) {
        // A null adapter is ignored, and the previous one stays on the list.
        if(adapter != null){
            mAdapter = adapter;
            mListView.setAdapter(mAdapter);
        }
    }

    public void setOnItemClickListener(AsOnClickListener l){
        this.mClickListener = l;
    }
    
    public class CategoryListAdapter extends BaseAdapter{
        static final int T_VIEW_TYPE_ONE = 0;
        static final int T_VIEW_TYPE_TWO = 1;
        static final int T_VIEW_TYPE_COUNT = 2;
        private CategorysInfo datas;
        public CategoryListAdapter() {
            super();
        }
        /**
         * Other item types are ignored, leaving the earlier data in place.
         */
        public void setData(RecItem recItem) {
            if(recItem instanceof RecItem.Categorys){
                datas = new CategorysInfo((RecItem.Categorys)recItem);
                if(datas != null && !isEmpty(datas.categoryList)){
                    // 首尾各加一个占位项
                    datas.categoryList.add(0,datas.categoryList.get(0));
                    datas.categoryList.add(datas.categoryList.get(0));
                }
            }
        }
        private boolean isEmpty(List list){
            return ((list == null || list.size() == 0) ? true : false);
        }
        @Override
        public boolean isEnabled(int position) {
            // The padding rows at both ends cannot be selected or clicked.
            return (position == 0 || position == getCount()-1) ? false : true;
        }
        @Override
        public boolean areAllItemsEnabled() {
            // Tells the list that some rows are disabled, so it consults isEnabled for each one.
            return false;
        }
        @Override
        public int getViewTypeCount() {
            return T_VIEW_TYPE_COUNT;
        }
        @Override
        public int getItemViewType(int position) {
            // Padding rows get their own view type, so recycled padding views never come back as
            // real tiles and the reverse.
            return (position == 0 || position == getCount()-1) ? T_VIEW_TYPE_TWO : T_VIEW_TYPE_ONE;
        }
        @Override
        public int getCount() {
            return datas.categoryList.size();
        }
        @Override
        public Object getItem(int position) {
            return datas.categoryList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ASFocusFrameLayout itemView = null;
            if (convertView == null) {
                itemView = (ASFocusFrameLayout) mInflater.inflate(R.layout.item_category,parent, false);
            } else {
                itemView = (ASFocusFrameLayout) convertView;
            }
            // Real tiles are filled from their category. Padding rows are hidden but still take up
            // space in the list.
            if(getItemViewType(position) == T_VIEW_TYPE_ONE){//View1时显示视图
                showCategoryInfo(itemView, (RecItem.Categorys.Item)getItem(position));
            }else{
                
                itemView.setVisibility(View.INVISIBLE);
            }
            // Padding is reapplied on every bind, whether the view is new or recycled.
            initFocusPadding(itemView);
            return itemView;
        }
        private void initFocusPadding(ASFocusFrameLayout view){
            int left = ResUtil.getDimension(R.dimen.activity_focus_left_padding);
            int top = ResUtil.getDimension(R.dimen.activity_focus_top_padding);
            int right = ResUtil.getDimension(R.dimen.activity_focus_right_padding);
            int bottom = ResUtil.getDimension(R.dimen.activity_focus_bottom_padding);
            view.setManualPadding(left, top, right, bottom);
        }
        private void showCategoryInfo(View itemView,final RecItem.Categorys.Item categoryInfo) {
            final ASRoundedImageView bgView = (ASRoundedImageView)itemView.findViewById(R.id.background);
            // Tags the image view with the category name, so a late load result can be checked
            // against the category the view shows now.
            bgView.setTag(categoryInfo.name);
            String bgImgUrl = categoryInfo.logoImage;
            ImageHandler.display(ImageOptions.createImgParam(bgImgUrl), new OnImageLoadListener(bgView){
                @Override
                public void onLoadFail(View view, ImageLoadParam imageLoadParam) {
                    super.onLoadFail(view, imageLoadParam);
                }
                @Override
                public void onLoadComplete(View view, LoadResult loadResult,
                        ImageLoadParam imageLoadParam) {
                    if(view != null && loadResult != null){
                        String name = (String) view.getTag();
                        // A recycled view may be rebound to another category before its image
                        // arrives. The bitmap is applied only when the tag still names this
                        // category, and the background is cleared first.
                        if(name.equals(categoryInfo.name)){
                            view.setBackgroundDrawable(null);
                            ((RoundedImageView)view).setImageBitmap(loadResult.bitmap);
                        }
                    }
                }
            });
            
            TextView nameView = (TextView)itemView.findViewById(R.id.text);
            nameView.setText(categoryInfo.name);
        }
        
    }
    
    /**
     * 分类内容信息
     */
    private class CategorysInfo{
        /**
         * Copied from the recommendation item and reported with each click.
         */
        private int rank; //排行
        private ArrayList<RecItem.Categorys.Item> categoryList;
        public CategorysInfo(RecItem.Categorys recItem) {
            rank = recItem.rank;
            // A separate list, so the padding added in setData does not change the recommendation
            // item's own list.
            categoryList = new ArrayList<RecItem.Categorys.Item>(recItem.categoryList);
        }
    }
}
