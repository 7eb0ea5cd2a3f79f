/*
 * Sets up the shared image loader and gives callers static access to it. init() must run first: it
 * prepares HTTPS handling, sets the cache sizes and two worker threads, initialises ImageLoader
 * and builds the default instance that display() uses. The remaining methods forward pause and
 * resume to ImageLoader and compute crop scales.
 */
package com.yunos.tv.appstore.res;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.aliyun.base.net.ssl.SSLHandler;
import com.aliyun.imageload.ImageLoadConfig;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.ImageLoader;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.ImageSize;
import com.aliyun.imageload.entity.LoadResult;
import com.aliyun.imageload.entity.ViewScaleType;
import com.aliyun.imageload.utils.ImageSizeUtils;
import com.yunos.tv.appstore.AsConfig;
import com.yunos.tv.appstore.config.Config;

public class ImageHandler {

    /**
     * Both sizes multiply the AsConfig values by 1024, and the disk size is multiplied by 1024
     * again: a disk setting of 20 gives 20971520.
     */
    private final static int MEMEORY_CACHE_SIZE = AsConfig.imgLoaderMemoryCacheSize * 1024;
    private final static int DISC_CACHE_SIZE = AsConfig.imgLoaderDiskCacheSize * 1024 * 1024;
    protected ImageLoadParam mImgParam;
    private static ImageLoader instance;

    public static void display(ImageLoadParam loadParam, OnImageLoadListener l) {
        // Until init() has run, instance is null and the request is dropped without calling the
        // listener.
        if (instance != null) {
            instance.loadImage(loadParam, l);
        }
    }

    public static ImageLoader createDefaultLoader() {
        ImageLoader mImgLoader = new ImageLoader();
        mImgLoader.setDefaultCacheLoadListener(new OnImageLoadListener() {
            @Override
            public void onLoadStart(View view, ImageLoadParam param) {

            }

            @Override
            public void onLoadComplete(View view, LoadResult result, ImageLoadParam param) {
                // The default listener only fills ImageView targets; other views get no image.
                if (view instanceof ImageView) {
                    ImageView object = (ImageView) view;
                    object.setImageBitmap(result.bitmap);
                }
            }

            @Override
            public void onLoadFail(View view, ImageLoadParam param) {

            }
        });
        return mImgLoader;
    }

    public static void pause() {
        ImageLoader.pause();
    }
    public static void resume() {
        ImageLoader.resume();
    }

    public static float computeScale(ImageSize src, ImageSize dest) {
        return ImageSizeUtils.computeImageScale(src, dest, ViewScaleType.CROP, false);
    }

    public static float computeWindowBgScale(ImageSize src) {
        // Computes the scale that covers a fixed 240 by 135 target, which has a 16:9 shape.
        return computeScale(src, new ImageSize(240, 135));
    }
    
    public static void init(Context context) {
        // init https handler
        SSLHandler.handleHttpsCertification();
        ImageLoadConfig config = new ImageLoadConfig();
        config.setMemCacheSize(MEMEORY_CACHE_SIZE);
        config.setWorkDiskCacheSize(DISC_CACHE_SIZE);
        config.setHttpDiskCacheSize(50 * 1024 * 1024);
        config.setPrintLogs(Config.isDebug());
        config.setThreadCount(2);
        ImageLoader.init(context, config);
        instance = createDefaultLoader();
    }
}
