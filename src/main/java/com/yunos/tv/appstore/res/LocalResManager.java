/*
 * Loads and caches the app's built-in drawables and decodes downscaled bitmaps from streams. A
 * single instance is created when the class loads; it takes the application context from
 * ASApplication and builds the nine-patch shadow straight away, so ASApplication must already
 * exist. Most drawables go through getCachedDrawable, which keeps them by resource id behind soft
 * references and reloads any the collector has cleared. decodeBitmap reads the image bounds first,
 * then decodes again with the sample size chosen by getScaleOptions.
 */
package com.yunos.tv.appstore.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;

public class LocalResManager {
    /**
     * clear() empties this cache, but the shadow drawable lives in its own field and survives it.
     */
    private SparseArray<SoftReference<Drawable>> mCache = new SparseArray<SoftReference<Drawable>>();

    private static final int RESID_FOCUS = R.drawable.focus;
    private static final int RESID_SHADOW = R.drawable.poster_card_normal;
    private static final int RESID_DEFAULT_ITEM_ICON = R.drawable.default_app_icon;
    private static final int RESID_DEFAULT_CATEGORY_BAR = R.drawable.default_category_icn;
    private static final int RESID_DEFAULT_DENAMIC_REC = R.drawable.app_info_card_bg;
    private static final int RESID_DEFAULT_REC_CATICON = R.drawable.default_cat_icon;
    
    private static LocalResManager instance = new LocalResManager();
    private Context mContext;
    
    NinePatchDrawable mShadowDrawable;
    
    private LocalResManager() {
        mContext = ASApplication.getInstance().getApplicationContext();
        getShadowDrawable();
    }

    public static LocalResManager instance() {
        return instance;
    }

    public void clear() {
        mCache.clear();
    }

    public Drawable getCardFocusDrawable() {
        return getCachedDrawable(RESID_FOCUS);
    }


    public NinePatchDrawable getShadowDrawable() {
        // The shadow is built once from the decoded bitmap's nine-patch chunk and held strongly,
        // unlike the soft-cached drawables.
        if (mShadowDrawable == null) {
            Bitmap mBitmap = ResUtil.createBitmap(RESID_SHADOW);
            NinePatch ninePatch = new NinePatch(mBitmap, mBitmap.getNinePatchChunk(), null);
            mShadowDrawable = new NinePatchDrawable(ninePatch);
        }
        return mShadowDrawable;
    }

    public Drawable getTransDrawable() {
        return getCachedDrawable(R.drawable.transparent_background);
    }

    public BitmapDrawable getDefaultAppIcon() {
        // These casts throw ClassCastException if the resource does not load as a BitmapDrawable,
        // and they yield null when loading failed.
        return (BitmapDrawable) getCachedDrawable(RESID_DEFAULT_ITEM_ICON);
    }

    public BitmapDrawable getDefaultCategoryBar() {
        return (BitmapDrawable) getCachedDrawable(RESID_DEFAULT_CATEGORY_BAR);
    }
    
    public BitmapDrawable getDefaultDynamicRec() {
        return (BitmapDrawable) getCachedDrawable(RESID_DEFAULT_DENAMIC_REC);
    }

    public BitmapDrawable getDefaultCaticon() {
        return (BitmapDrawable) getCachedDrawable(RESID_DEFAULT_REC_CATICON);
    }

    public Drawable getCachedDrawable(int resID) {
        SoftReference<Drawable> bgReference = mCache.get(resID);
        Drawable bgDrawable = null;
        if (bgReference != null) {
            bgDrawable = bgReference.get();
        }
        // A miss or a cleared reference triggers a fresh load; on an exception or OutOfMemoryError
        // nothing is stored and null is returned, so the next call tries again.
        if (bgDrawable == null) {
            try {
                bgDrawable = ResUtil.getDrawable(resID);
                bgReference = new SoftReference<Drawable>(bgDrawable);
                mCache.put(resID, bgReference);
            } catch (Exception e) {
                bgDrawable = null;
            } catch (OutOfMemoryError e) {
                Log.e("alimarket", "OutOfMemoryError when decode drawable " + resID);
            }
        }
        return bgDrawable;
    }

    /**
     *  图片缩放占用内存过大，仅对必须要设置尺寸的情况使用
     *
     */
    public static Bitmap decodeBitmap(InputStream is, int widthPx, int heightPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and decodes no pixels.
        options.inJustDecodeBounds = true;
        options.inDither = false;
        // the bounds pass reads the stream: it is buffered and reset for the second decode
        is = new BufferedInputStream(is);
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, null, options);
        try {
            is.reset();
        } catch (IOException e) {
            // If the buffered stream cannot rewind, no bitmap is returned.
            return null;
        }
        return BitmapFactory.decodeStream(is, null, getScaleOptions(widthPx, heightPx, options));
    }

    private static BitmapFactory.Options getScaleOptions(int targetWidth, int targetHeight, BitmapFactory.Options options) {
        int scale = 1;
        int width_tmp = options.outWidth;
        int height_tmp = options.outHeight;
        // The loop halves while both halved sides stay above the target, then the code adds the
        // larger truncated ratio. For 1920x1080 into 300x200, halving twice gives 480x270 and
        // scale 4; 480 is still over 300, both ratios truncate to 1, so the scale becomes 4 + 1 =
        // 5.
        while (width_tmp / 2 > targetWidth && height_tmp / 2 > targetHeight) {
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        // When no halving happened, the scale is just the larger ratio: 500x100 into 300x200 gives
        // ratios 1 and 0, so the scale is 1.
        if (width_tmp > targetWidth || height_tmp > targetHeight) {
            int scaleWidth = (int) (((float) width_tmp) / targetWidth);
            int scaleHeight = (int) (((float) height_tmp) / targetHeight);
            scale = scale > 1 ? scale + (scaleWidth > scaleHeight ? scaleWidth : scaleHeight) : (scaleWidth > scaleHeight ? scaleWidth
                    : scaleHeight);
        }
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inTempStorage = new byte[64 * 1024];
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inDensity = DisplayMetrics.DENSITY_HIGH;
        // As in ImageOptions, sources are treated as 240 dpi and scaled to the screen density, and
        // this applies on top of the sample size.
        options.inTargetDensity = SystemUtil.getDisplayMetrics().densityDpi;
        try {
            // Sets inNativeAlloc when this platform's Options declares it; where it does not, the
            // lookup throws and the option is skipped.
            Field inNativeAllocField = BitmapFactory.Options.class.getField("inNativeAlloc");
            inNativeAllocField.setBoolean(options, true);
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        return options;
    }
}
