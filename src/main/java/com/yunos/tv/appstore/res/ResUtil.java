/*
 * Reads this app's resources (dimensions, strings, colours, drawables, bitmaps) and other
 * packages' icons through the application context from ASApplication. The size constants are read
 * once, when the class is first loaded, so the application context must already exist by then;
 * every getter otherwise asks the resources afresh on each call.
 */
package com.yunos.tv.appstore.res;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;

/**
 * 资源工具: the app's resources through the application context.
 */
public class ResUtil {

    /**
     * Evaluated at class load, in order; list and title icons are square, so their heights copy
     * the widths.
     */
    public static final int CARD_IMG_LIST_W = getDimension(R.dimen.list_card_icon_size);
    public static final int CARD_IMG_LIST_H = CARD_IMG_LIST_W;
    public static final int CARD_IMG_TITLE_W = getDimension(R.dimen.list_title_icon_size);
    public static final int CARD_IMG_TITLE_H = CARD_IMG_TITLE_W;
    public static final int CARD_IMG_SEARCH_W = getDimension(R.dimen.search_item_image_width);
    public static final int CARD_IMG_SEARCH_H = getDimension(R.dimen.search_item_image_height);
    public static final int SHOT_VIEW_W = getDimension(R.dimen.detail_shot_img_w);
    public static final int SHOT_VIEW_H = getDimension(R.dimen.detail_shot_img_h);
    public static final int SCREEN_W = getDimension(R.dimen.screen_w);
    public static final int SCREEN_H = getDimension(R.dimen.screen_h);
    public static final int CORNER_RADIUS = getDimension(R.dimen.corner_radius);

    private static Context getContext() {
        return ASApplication.getContext();
    }

    public static int getDimension(int resId) {
        // getDimensionPixelSize rounds to whole pixels, and a non-zero dimension never becomes 0.
        return getContext().getResources().getDimensionPixelSize(resId);
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static int getColor(int resId) {
        return getContext().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return getContext().getResources().getDrawable(resId);
    }

    public static Bitmap createBitmap(int resId) {
        return BitmapFactory.decodeResource(getContext().getResources(), resId);
    }

    public static float dip2pxScaled(float dip) {
        // Multiplies by the display density without rounding: 10 dip at density 1.5 gives 15.0 px.
        return dip * getContext().getResources().getDisplayMetrics().density;
    }

    public static Drawable getSystemApkThumbnail(String packageName) {
        try {
            // Icon of an installed package; a package that is not installed gives null instead of
            // throwing.
            return getContext().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the APK file itself without installing it; a null path, an unparseable file or one
     * without application info gives null.
     */
    public static Drawable getUninstalledAPKIcon(String apkPath) {
        PackageManager pm = getContext().getPackageManager();
        PackageInfo info = apkPath == null ? null : pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // The archive's ApplicationInfo does not point at the file, so both source paths are set
        // to it before loadIcon, which reads the icon from there.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(pm);
    }
}
