/*
 * Builds image-load parameters and shared bitmap decode options. Every createImgParam overload
 * starts from the same base, with exact scaling and memory and work-disk caching turned on, then
 * adds a target size or turns memory caching off. Each of the two decode option objects is made on
 * first request and then reused by every caller.
 */
package com.yunos.tv.appstore.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.entity.ImageScaleType;
import com.aliyun.imageload.entity.ImageSize;
import com.yunos.tv.appstore.business.util.SystemUtil;

public class ImageOptions {
    private static BitmapFactory.Options s565Options, s8888Options;

    public static ImageLoadParam createImgParam(String url) {
        ImageLoadParam mImgParam = new ImageLoadParam();
        mImgParam.setImageScaleType(ImageScaleType.EXACTLY);
        mImgParam.setWorkDiskCache(true);
        mImgParam.setMemCache(true);
        mImgParam.setImageUrl(url);
        return mImgParam;
    }

    public static ImageLoadParam createImgParam(String url, boolean isMemCache) {
        ImageLoadParam param = createImgParam(url);
        param.setMemCache(isMemCache);
        return param;
    }

    public static ImageLoadParam createImgParam(String url, int width, int height) {
        ImageLoadParam mImgParam = createImgParam(url);
        mImgParam.setImageSize(new ImageSize(width, height));
        return mImgParam;
    }
    
    public static ImageLoadParam createImgParam(String url, int width, int height, boolean isMemCache) {
        ImageLoadParam param = createImgParam(url, width, height);
        param.setMemCache(isMemCache);
        return param;
    }

    public static BitmapFactory.Options get565Options() {
        if (s565Options == null) {
            s565Options = new BitmapFactory.Options();
            // Decoding treats sources as 240 dpi and scales them to the screen, so on a 320-dpi
            // screen a 100-pixel-wide image decodes 133 pixels wide.
            s565Options.inDensity = DisplayMetrics.DENSITY_HIGH;
            s565Options.inTargetDensity = getDensity();
            // RGB_565 uses two bytes per pixel and drops alpha; the ARGB_8888 variant below keeps
            // alpha at four bytes per pixel.
            s565Options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return s565Options;
    }

    public static BitmapFactory.Options get8888Options() {
        // The returned object is shared, so a caller that changes its fields changes them for all
        // later decodes.
        if (s8888Options == null) {
            s8888Options = new BitmapFactory.Options();
            s8888Options.inDensity = DisplayMetrics.DENSITY_HIGH;
            s8888Options.inTargetDensity = getDensity();
            s8888Options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        return s8888Options;
    }

    /**
     * The screen's density in dpi, the unit of inDensity.
     */
    private static int getDensity() {
        return SystemUtil.getDisplayMetrics().densityDpi;
    }
}
