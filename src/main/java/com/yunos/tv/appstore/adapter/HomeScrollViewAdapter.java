/*
 * Turns a list of recommendation modules into one horizontally scrolled view per module. The
 * module's type string decides which view is built. `parseHomeData` and `parseTypedRecData` drop
 * modules that have too little content, number the rest, store the list and refresh the list view.
 * `getView` then builds a module view, sets padding from its position in the list, and attaches
 * one shared click listener. That listener sends every click to `handleViewClick`, which checks
 * the item and the network. It then opens the matching activity through a `start*` helper and logs
 * a tracking event built from the click.
 */
package com.yunos.tv.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.aliyun.base.net.NetworkManager;
import com.taobao.statistic.CT;
import com.yunos.tv.app.widget.adapter.LocationData;
import com.yunos.tv.app.widget.adapter.LocationItem;
import com.yunos.tv.app.widget.adapter.SpecificLocationItem;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.activity.AppDetailActivity;
import com.yunos.tv.appstore.activity.AppListActivity;
import com.yunos.tv.appstore.activity.AppRankingActivity;
import com.yunos.tv.appstore.activity.TopicActivity;
import com.yunos.tv.appstore.activity.TypedRecActivity;
import com.yunos.tv.appstore.adapter.entity.AsOnClickListener;
import com.yunos.tv.appstore.adapter.entity.RecType;
import com.yunos.tv.appstore.net.obj.AppServerInfo;
import com.yunos.tv.appstore.net.obj.RecItem;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.net.obj._TypedData;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.util.UserTrackHelper;
import com.yunos.tv.appstore.widget.AppCategoryView;
import com.yunos.tv.appstore.widget.AppCollectionView;
import com.yunos.tv.appstore.widget.BillboardView;
import com.yunos.tv.appstore.widget.CategoryListView;
import com.yunos.tv.appstore.widget.DynamicLocationView;
import com.yunos.tv.as.lib.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeScrollViewAdapter extends BaseAdapter {

    private static final String TAG = "HomeScrollViewAdapter";
    private Context mContext;
    /**
     * The parse methods replace this list as a whole. It stays null until the first non-null
     * result arrives, and while it is null `getCount` reports 0.
     */
    private List<RecItem> dataItems;				// 页面布局数据

    /**
     * These three pixel sizes are used only by `getRecommendsLocation`, as fallback tile sizes and
     * grid offsets when the server gives no positive size or position.
     */
    private final int defaultWidth;					// 默认item宽度
    private final int defaultHeight;				// 默认item高度
    private final int defaultInterval;				// 默认item间隔

    // home页面各模块间距
    private final int firstPadding;					// 首页第一个item左边距
    private final int lastPadding;					// 首页最后一个item右边距
    private final int otherPadding;					// 其余item左边距
    private final int titlePadding;					// item上边距

    /**
     * Every size is read from dimension resources once, here, so later layout passes reuse these
     * values.
     */
    public HomeScrollViewAdapter(Context context) {
        mContext = context;

        defaultWidth = ResUtil.getDimension(R.dimen.dynamic_default_w);
        defaultHeight = ResUtil.getDimension(R.dimen.dynamic_default_h);
        defaultInterval = ResUtil.getDimension(R.dimen.dynamic_default_interval);

        firstPadding =  ResUtil.getDimension(R.dimen.home_first_padding);
        lastPadding = ResUtil.getDimension(R.dimen.home_last_padding);
        otherPadding = ResUtil.getDimension(R.dimen.home_other_padding);
        titlePadding = ResUtil.getDimension(R.dimen.home_title_padding);
    }

    /**
     * A null result is ignored, so the previous modules stay on screen. The pruned list is held by
     * reference, so `dataItems` and `result.itemList` are the same list object.
     */
    public void parseHomeData(_HomeData result) {
        if (result != null) {
            removeEmptyView(result.itemList);
            dataItems = result.itemList;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Works the same way as `parseHomeData` for a typed recommendation page. Each call replaces
     * whatever the other method stored before.
     */
    public void parseTypedRecData(_TypedData result) {
        if (result != null) {
            removeEmptyView(result.itemList);
            dataItems = result.itemList;
            this.notifyDataSetChanged();
        }
    }

    /**
     * 不显示空视图的模块
     */
    private void removeEmptyView(List<RecItem> items) {
        // A rank is written before the emptiness check, and after a removal `i--` makes the loop
        // visit the same slot again. So the item that shifts into that slot is re-ranked and not
        // skipped. Example: for [empty DYNAMIC_RECOMMEND, B], the first item gets rank 1 and is
        // removed, then B is visited at index 0 and also gets rank 1. Survivors therefore end up
        // numbered 1, 2, 3 with no gaps.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).rank = i + 1;
            // Types are matched without regard to case, and each cast relies on the type string
            // matching the subclass. DYNAMIC_RECOMMEND and CATEGORY_BAR modules need at least one
            // entry. Types not listed here, such as APP_RANKCARD, are always kept.
            if (items.get(i).type.equalsIgnoreCase("DYNAMIC_RECOMMEND")) {
                RecItem.Recommends recommends = (RecItem.Recommends) items.get(i);
                if (recommends.positionList == null || recommends.positionList.size() <= 0) {
                    items.remove(i);
                    i--;
                }
            } else if (items.get(i).type.equalsIgnoreCase("CATEGORY_BAR")) {
                RecItem.Categorys cateBar = (RecItem.Categorys) items.get(i);
                if (cateBar.categoryList == null || cateBar.categoryList.size() <= 0) {
                    items.remove(i);
                    i--;
                }
            } else if (items.get(i).type.equalsIgnoreCase("APP_RECOMMEND")) {
                RecItem.AppRecommends apps = (RecItem.AppRecommends) items.get(i);
                // App recommendation modules are dropped when they have fewer than 3 apps, for
                // example a module with 2 apps.
                if (apps.recAppList == null || apps.recAppList.size() < 3) {
                    items.remove(i);
                    i--;
                }
            } else if (items.get(i).type.equalsIgnoreCase("CATEGORY_LIST")) {
                // CATEGORY_LIST modules are cast to `RecItem.CategoryAppRecommends.Item`, and like
                // app recommendations they need at least 3 apps.
                RecItem.CategoryAppRecommends.Item categoryApps = (RecItem.CategoryAppRecommends.Item) items.get(i);
                if (categoryApps.appList == null || categoryApps.appList.size() < 3) {
                    items.remove(i);
                    i--;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return dataItems != null ? dataItems.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        // A position at or past the end gives null instead of throwing.
        return dataItems != null && pos < dataItems.size() ? dataItems.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        // The row id is just the position, so ids change whenever the parse methods prune or
        // replace the list.
        return pos;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new module view is built on every call, chosen by the item's type. Null is returned
        // for an unknown type, and for a DYNAMIC_RECOMMEND or CATEGORY_BAR module with an empty
        // list, which `removeEmptyView` normally removes beforehand.
        RecItem recItem = (RecItem) getItem(position);
        if (recItem.type.equalsIgnoreCase("APP_RANKCARD")) {
            BillboardView rankView = new BillboardView(mContext);
            BillboardView.BillboardAdapter adapter = rankView.new BillboardAdapter();
            adapter.setData(recItem);
            // Padding is applied only when `setAdapter` reports true, but the click listener is
            // attached either way.
            if (rankView.setAdapter(adapter)) {
                fixPadding(rankView, position, false);
            }
            rankView.setOnItemClickListener(mClickListener);
            return rankView;
        } else if (recItem.type.equalsIgnoreCase("APP_RECOMMEND")) {
            AppCollectionView  appsView = new AppCollectionView(mContext);
            AppCollectionView.AppCollectionAdapter adapter = appsView.new AppCollectionAdapter();
            adapter.setData(recItem);
            if(appsView.setAdapter(adapter)) {
                fixPadding(appsView, position, false);
            }
            appsView.setOnItemClickListener(mClickListener);
            return appsView;
        } else if (recItem.type.equalsIgnoreCase("DYNAMIC_RECOMMEND")){
            RecItem.Recommends rec = (RecItem.Recommends) recItem;
            // Unlike the other branches, this one ignores the result of `setAdapter` and always
            // applies padding.
            if (rec.positionList.size() > 0) {
                DynamicLocationView  recView = new DynamicLocationView (mContext);
                // Tile positions and sizes are computed first, because `DynamicLocationAdapter`
                // takes them in its constructor, before it receives the module data.
                LocationData gridData = getRecommendsLocation(rec);
                DynamicLocationAdapter adapter = new DynamicLocationAdapter(mContext, gridData);
                adapter.setData(recItem);
                recView.setAdapter(adapter);
                recView.setOnItemClickListener(mClickListener);
                fixPadding(recView, position, false);
                return recView;
            }
        } else if (recItem.type.equalsIgnoreCase("CATEGORY_BAR")){
            RecItem.Categorys cate = (RecItem.Categorys) recItem;
            if (cate.categoryList.size() > 0) {
                CategoryListView cateView = new CategoryListView(mContext);
                CategoryListView.CategoryListAdapter adapter = cateView.new CategoryListAdapter();
                adapter.setData(recItem);
                cateView.setAdapter(adapter);
                cateView.setOnItemClickListener(mClickListener);
                fixPadding(cateView, position, false);
                return cateView;
            }
        } else if (recItem.type.equalsIgnoreCase("CATEGORY_LIST")){
            AppCategoryView categoryView = new AppCategoryView(mContext);
            AppCategoryView.AppCategoryAdapter adapter = categoryView.new AppCategoryAdapter();
            adapter.setData(recItem);
            if(categoryView.setAdapter(adapter)) {
                // Only category lists pass `hasTitle` as true, so they never get top padding.
                fixPadding(categoryView, position, true);
            }
            categoryView.setOnItemClickListener(mClickListener);
            return categoryView;
        }
        
        return null;
    }

    /**
     * The left padding is `firstPadding` at position 0 and `otherPadding` everywhere else. Only
     * the last position also gets right padding (`lastPadding`). Top padding (`titlePadding`) is
     * added only for views without a title that are not first. Example: with 4 modules, position 3
     * without a title gets (`otherPadding`, `titlePadding`, `lastPadding`, 0). With a single
     * module, position 0 takes the first branch and gets no right padding.
     */
    private void fixPadding(View view, int position, boolean hasTitle) {
        if (hasTitle) {
            if (position == 0) {
                view.setPadding(firstPadding, 0, 0, 0);       //最开始
            } else if (position == getCount() - 1) {
                view.setPadding(otherPadding, 0, lastPadding, 0);       //最后
            } else {
                view.setPadding(otherPadding, 0, 0, 0);
            }
        } else {
            if (position == 0) {
                view.setPadding(firstPadding, 0, 0, 0);       //最开始
            } else if (position == getCount() - 1) {
                view.setPadding(otherPadding, titlePadding, lastPadding, 0);       //最后
            } else {
                view.setPadding(otherPadding, titlePadding, 0, 0);
            }
        }
    }

    /**
     * Builds one absolute-position tile for each of the first `tempPositionCount` entries, laid
     * out according to `tempType`. So `positionList` must hold at least that many entries.
     * Positive server sizes and offsets are treated as dp and converted with `dip2pxScaled`.
     * Anything else falls back to a grid built from the default cell size and gap. Tile 0 always
     * uses the server offsets, even when both are zero.
     */
    private LocationData getRecommendsLocation(RecItem.Recommends recommends) {
        LocationData adapteData = new LocationData();
        ArrayList<LocationItem> locationList = new ArrayList<LocationItem>();
        int nums = recommends.tempPositionCount;
        int type = recommends.tempType;

        switch(type) {
        // Layout 1: a big tile covering 2x2 cells, with the other tiles in a row beneath it. With
        // width 100, height 80 and gap 10, tile 0 defaults to 210x170, and tile 3 without server
        // offsets sits at x=(3-1)*110=220, y=2*90=180.
        case 1:
            for (int i = 0; i < nums; i++) {
                int width = (int) recommends.positionList.get(i).positionWidth;
                if (width > 0) width = (int)ResUtil.dip2pxScaled(width);
                else if (i == 0) width = defaultWidth * 2 + defaultInterval;
                else  width = defaultWidth;

                int height = (int) recommends.positionList.get(i).positionHeight;
                if (height > 0) height = (int)ResUtil.dip2pxScaled(height);
                else if (i == 0) height = defaultHeight * 2 + defaultInterval;
                else height = defaultHeight;

                int locationX = (int) recommends.positionList.get(i).deltX;
                int locationY = (int) recommends.positionList.get(i).deltY;
                if (i == 0 || locationX > 0 || locationY > 0) {
                    locationX = (int)ResUtil.dip2pxScaled(locationX);
                    locationY = (int)ResUtil.dip2pxScaled(locationY);
                } else {
                    locationX = (i - 1) * (defaultWidth + defaultInterval);
                    locationY = (defaultHeight + defaultInterval) * 2;
                }

                locationList.add(new SpecificLocationItem(locationX, locationY, width, height));
            }
            break;

        // Layout 2: a two-column grid. Odd tiles go in the right column and even tiles in the
        // left, with the row being i/2. With width 100, height 80 and gap 10, tile 3 defaults to
        // x=110, y=1*90=90.
        case 2:
            for (int i = 0; i < nums; i++) {
                int width = (int) recommends.positionList.get(i).positionWidth;
                if (width > 0) width = (int)ResUtil.dip2pxScaled(width);
                else width = defaultWidth;

                int height = (int) recommends.positionList.get(i).positionHeight;
                if (height > 0) height = (int)ResUtil.dip2pxScaled(height);
                else height = defaultHeight;

                int locationX = (int) recommends.positionList.get(i).deltX;
                int locationY = (int) recommends.positionList.get(i).deltY;
                if (i == 0 || locationX > 0 || locationY > 0) {
                    locationX = (int)ResUtil.dip2pxScaled(locationX);
                    locationY = (int)ResUtil.dip2pxScaled(locationY);
                } else {
                    locationX = i%2 == 1 ? defaultWidth + defaultInterval : 0;
                    locationY = (i/2) * (defaultHeight + defaultInterval);
                }

                locationList.add(new SpecificLocationItem(locationX, locationY, width, height));
            }
            break;

        // Layout 3: a tall first tile spanning three cell heights, with the others stacked in the
        // second column. With height 80 and gap 10, tile 0 defaults to 3*80+2*10=260 high, and
        // tile 2 sits at x=110, y=(2-1)*90=90.
        case 3:
            for (int i = 0; i < nums; i++) {
                int width = (int) recommends.positionList.get(i).positionWidth;
                if (width > 0) width = (int)ResUtil.dip2pxScaled(width);
                else width = defaultWidth;

                int height = (int) recommends.positionList.get(i).positionHeight;
                if (height > 0) height = (int)ResUtil.dip2pxScaled(height);
                else if (i == 0) height = defaultHeight * 3 + defaultInterval * 2;
                else height = defaultHeight;

                int locationX = (int) recommends.positionList.get(i).deltX;
                int locationY = (int) recommends.positionList.get(i).deltY;

                if (i == 0 || locationX > 0 || locationY > 0) {
                    locationX = (int)ResUtil.dip2pxScaled(locationX);
                    locationY = (int)ResUtil.dip2pxScaled(locationY);
                } else {
                    locationX = defaultWidth + defaultInterval;
                    locationY =  (i - 1) * (defaultHeight + defaultInterval);
                }

                locationList.add(new SpecificLocationItem(locationX, locationY, width, height));
            }
            break;

        // Layout 4: every tile is a full-height column placed side by side on one row. With width
        // 100, height 80 and gap 10, each tile defaults to 260 high, and tile 2 sits at
        // x=2*110=220, y=0.
        case 4:
            for (int i = 0; i < nums; i++) {
                int width = (int) recommends.positionList.get(i).positionWidth;
                if (width > 0) width = (int)ResUtil.dip2pxScaled(width);
                else width = defaultWidth;

                int height = (int) recommends.positionList.get(i).positionHeight;
                if (height > 0) height = (int)ResUtil.dip2pxScaled(height);
                else height = defaultHeight * 3 + defaultInterval * 2;

                int locationX = (int) recommends.positionList.get(i).deltX;
                int locationY = (int) recommends.positionList.get(i).deltY;

                if (i == 0 || locationX > 0 || locationY > 0) {
                    locationX = (int)ResUtil.dip2pxScaled(locationX);
                    locationY = (int)ResUtil.dip2pxScaled(locationY);
                } else {
                    locationX = i * (defaultWidth + defaultInterval);
                    locationY = 0;
                }

                locationList.add(new SpecificLocationItem(locationX, locationY, width, height));
            }

            break;

        // For any other `tempType` no tiles are produced, and the view gets an empty location
        // list.
        default:

            break;
        }

        adapteData.setLocationList(locationList);
        return adapteData;
    }

    /**
     * 定义布局上的各item点击后执行的动作
     */
        private AsOnClickListener mClickListener = new AsOnClickListener() {
            // This one listener instance is shared by every module view that `getView` builds, and
            // it passes each click on unchanged.
            @Override
            public void onPositionClick(RecType recType, Object item, int GroupPosition, int itemPosition) {
                handleViewClick(recType, item, GroupPosition, itemPosition);
            }
        };

        /**
         * The expected class of `obj` depends on `recType`, and each case casts to it. Clicks are
         * dropped while `obj` is null, and while the network is down the app's network dialog is
         * shown instead. `kvStrings` is filled just before a `start*` call, so tracking is sent
         * whenever an action matched, even if that helper then rejects blank fields and shows a
         * toast.
         */
        public void handleViewClick(RecType recType, Object obj, int GroupPosition, int itemPosition) {
            Log.d(TAG, "handleViewClick , recType=" + recType);
            
            if (obj == null) {
                Log.d(TAG, "handleViewClick , but did't inited");
                return;
            } else if (!NetworkManager.instance().isNetworkConnected()) {
                ASApplication.getInstance().showNetWorkDialog(false);
                return;
            }

            // The tracking label starts with the group position, and each case appends to it.
            // Example: group 2, navigation item 4 named "Games" gives "g_2_navigation_p_4_Games".
            String UTString = "g_" + GroupPosition;
            List<String> kvStrings = new ArrayList<String>();

            switch(recType){
                case CATEGORYS:
                    RecItem.Categorys.Item CItem = (RecItem.Categorys.Item)obj;
                    if (StringUtil.isBlank(CItem.action)) {
                        ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
                        return;
                    }

                    UTString += "_navigation_p_" + itemPosition + "_" + CItem.name;
                    // An action that matches none of these branches opens nothing and leaves
                    // `kvStrings` empty, so no tracking event is sent.
                    if (CItem.action.equalsIgnoreCase("CATEGORY_RECOMMEND_PAGE")) {
                        kvStrings.add("rec_module=" + CItem.extra.module);
                        kvStrings.add("rec_name=" + CItem.name);

                        startTypedRec(mContext, CItem.extra.module, CItem.name);
                    } else if (CItem.action.equalsIgnoreCase("CATEGORY_APP_LIST")) {
                        kvStrings.add("appclass_id=" + CItem.extra.catId);
                        kvStrings.add("appclass_name=" + CItem.name);

                        startAppList(mContext, CItem.extra.catId, CItem.name, CItem.extra.catType);
                    } else if (CItem.action.equalsIgnoreCase("HORIZONTAL_SUBJEC")) {
                        kvStrings.add("topic_id=" + CItem.extra.catId);
                        kvStrings.add("topic_name=" + CItem.name);

                        startTopic(mContext, CItem.extra.catId, CItem.name);
                    }
                    break;

                case RECOMMENDS:
                    RecItem.Recommends.Item RItem = (RecItem.Recommends.Item)obj;
                    if (StringUtil.isBlank(RItem.action)) {
                        ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
                        return;
                    }

                    // Dynamic tiles take their display name, ids and package from `extra` rather
                    // than from fields on the item itself.
                    UTString += "_dynamic_p_" + itemPosition + "_" + RItem.extra.name;
                    if (RItem.action.equalsIgnoreCase("SUBJECT_APP_LIST")) {
                        kvStrings.add("appclass_id=" + RItem.extra.catId);
                        kvStrings.add("appclass_name=" + RItem.extra.name);

                        startAppList(mContext, RItem.extra.catId, RItem.extra.name, RItem.extra.catType);
                    } else if (RItem.action.equalsIgnoreCase("HORIZONTAL_SUBJEC")) {
                        kvStrings.add("topic_id=" + RItem.extra.catId);
                        kvStrings.add("topic_name=" + RItem.extra.name);

                        startTopic(mContext, RItem.extra.catId, RItem.extra.name);
                    } else if (RItem.action.equalsIgnoreCase("APP")) {
                        kvStrings.add("apk_name=" + RItem.extra.packageName);
                        kvStrings.add("app_name=" + RItem.extra.name);

                        startDetail(mContext, RItem.extra.packageName, RItem.extra.name);
                    }
                    break;

                case APP_RECOMMENDS:
                    // There is no action check here. Blank package or app names are caught later
                    // by `startDetail`.
                    RecItem.AppRecommends.Item ARItem = (RecItem.AppRecommends.Item)obj;
                    UTString += "_appRecommond_p_" + itemPosition + "_" + ARItem.appName;
                    kvStrings.add("apk_name=" + ARItem.packageName);
                    kvStrings.add("app_name=" + ARItem.appName);

                    startDetail(mContext, ARItem.packageName, ARItem.appName);
                    break;

                case APP_RANKS:
                    // The rank id from `extra` is what gets passed to `startAppRank` as its
                    // `rankType`.
                    RecItem.AppRanks.AppRankItem ARankItem = (RecItem.AppRanks.AppRankItem)obj;
                    UTString += "_appRank_p_" + itemPosition + "_" + ARankItem.extra.rankName;
                    kvStrings.add("top_id=" + ARankItem.extra.rankId);
                    kvStrings.add("top_name=" + ARankItem.extra.rankName);

                    startAppRank(mContext, ARankItem.extra.rankId, ARankItem.extra.rankName);
                    break;

                case CATEGORY_APP_RECOMMENDS:
                    // In this module, `obj` is either the category item itself (its "更多" entry,
                    // which opens a list or topic) or an `AppServerInfo` for one app, which opens
                    // that app's detail page. An object of any other class does nothing.
                    if (obj instanceof RecItem.CategoryAppRecommends.Item) {
                        RecItem.CategoryAppRecommends.Item CARItem = (RecItem.CategoryAppRecommends.Item)obj;
                        if (StringUtil.isBlank(CARItem.action)) {
                            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
                            return;
                        }

                        UTString += "_appNavigateRecommend_p_" + itemPosition + "_" + CARItem.catTitle + "_更多";
                        if (CARItem.action.equalsIgnoreCase("CATEGORY_APP_LIST")||
                                CARItem.action.equalsIgnoreCase("SUBJECT_APP_LIST")) {
                            kvStrings.add("appclass_id=" + CARItem.catId);
                            kvStrings.add("appclass_name=" + CARItem.catTitle);

                            startAppList(mContext, CARItem.catId, CARItem.catTitle, CARItem.catType);
                        } else if (CARItem.action.equalsIgnoreCase("HORIZONTAL_SUBJEC")) {
                            kvStrings.add("topic_id=" + CARItem.catId);
                            kvStrings.add("topic_name=" + CARItem.catTitle);

                            startTopic(mContext, CARItem.catId, CARItem.catTitle);
                        }
                    } else if (obj instanceof AppServerInfo){
                        AppServerInfo ASItem = (AppServerInfo)obj;
                        if (StringUtil.isBlank(ASItem.action)) {
                            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
                            return;
                        }

                        UTString += "_appNavigateRecommend_p_" + itemPosition + "_" + ASItem.getAppName();
                        kvStrings.add("apk_name=" + ASItem.getPackageName());
                        kvStrings.add("app_name=" + ASItem.getAppName());

                        startDetail(mContext, ASItem.getPackageName(), ASItem.getAppName());
                    }
                    break;
            }

            // Tracking is sent only when some case added key-value pairs, so clicks that matched
            // no action are not logged.
            if (kvStrings.size() > 0) {
                String[] array = kvStrings.toArray(new String[kvStrings.size()]);
                UserTrackHelper.ctrlClicked(CT.Button, UTString, array);
            }
        }

    /**
     * Opens the detail activity only when both the package and the app name are non-blank;
     * otherwise it shows the same "数据失效" toast as the other helpers. The `mContext` parameter
     * hides the field, and every caller in this class passes the field.
     */
    protected void startDetail(Context mContext, String packageName, String appName) {
        if (StringUtil.isBlank(packageName) || StringUtil.isBlank(appName)) {
            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, AppDetailActivity.class);

        intent.putExtra("packageName", packageName);
        intent.putExtra("appName", appName);

        mContext.startActivity(intent);
    }

    /**
     * Unlike `startTopic`, this also requires a non-blank category type, so an item with no
     * `catType` only shows the toast.
     */
    protected void startAppList(Context mContext, String catCode, String catName, String catType) {
        if (StringUtil.isBlank(catCode) || StringUtil.isBlank(catName) || StringUtil.isBlank(catType)) {
            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("catCode", catCode);
        intent.putExtra("catName", catName);
        intent.putExtra("catType", catType);
        intent.setClass(mContext, AppListActivity.class);

        mContext.startActivity(intent);
    }

    /**
     * Topic pages are keyed by the same "catCode" and "catName" extras as app lists, but they take
     * no category type.
     */
    protected void startTopic(Context mContext, String catCode, String catName) {
        if (StringUtil.isBlank(catCode) || StringUtil.isBlank(catName)) {
            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("catCode", catCode);
        intent.putExtra("catName", catName);
        intent.setClass(mContext, TopicActivity.class);

        mContext.startActivity(intent);
    }

    /**
     * The rank id arrives as `rankType` and is sent under the "rankType" extra.
     */
    protected void startAppRank(Context mContext, String rankType, String rankName) {
        if (StringUtil.isBlank(rankType) || StringUtil.isBlank(rankName)) {
            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, AppRankingActivity.class);
        intent.putExtra("rankType", rankType);
        intent.putExtra("rankName", rankName);

        mContext.startActivity(intent);
    }

    /**
     * Opens a typed recommendation page for the given module and name, and both must be non-blank.
     */
    protected void startTypedRec(Context mContext, String module, String name) {
        if (StringUtil.isBlank(module) || StringUtil.isBlank(name)) {
            ASApplication.showToast("数据失效", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("module", module);
        intent.putExtra("name", name);
        intent.setClass(mContext, TypedRecActivity.class);

        mContext.startActivity(intent);
    }
}
