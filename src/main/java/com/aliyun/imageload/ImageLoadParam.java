/*
 * Holds the options for one image load: URL, target size, cache flags, decode options, callback
 * handler, thread pool info and listeners. Other classes in the package read the fields without
 * modifiers directly. copy() takes a snapshot for one request, which points back to its source
 * through original and shares the handler, thread pool info, file name generator and listener
 * references with it. Custom disk cache dirs are resolved against ImageLoader.appContext and
 * registered with ImageCacheManager when set. The re-init methods register them again and write
 * the new File and size back to original, so later copies taken from it pick up the refreshed
 * dirs.
 */
package com.aliyun.imageload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.imageload.cache.ImageCacheManager;
import com.aliyun.imageload.entity.FailType;
import com.aliyun.imageload.entity.ImageArg;
import com.aliyun.imageload.entity.ImageScaleType;
import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.entity.ImageSize;
import com.aliyun.imageload.utils.ImageFileUtils;
import com.aliyun.imageload.utils.Md5FileNameGenerator;

import java.io.File;

/**
 * ImageLoad 单次加载携带的参数
 */
public class ImageLoadParam {
    /**
     * Starting value of what until setWhat is called; copy() carries the current value over as is.
     */
    public static final String DEFAULT_WHAT = "falsenull";

    /** 整型参数1    */
    public int arg1;
    /** 整型参数2    */
    public int arg2;
    /** 整型参数3    */
    public int arg3;
    /** 任意对象 */
    public Object tag;
    String imageUrl;
    /**
     * Set only by copy(), to the object the copy was taken from; null on objects built by a
     * constructor. checkIfCustomDiskPathExist and reinitCustomDiskCacheDir write refreshed disk
     * cache dirs back through it.
     */
    ImageLoadParam original;
    /**
     * Each constructor makes a new generator, but copy() replaces it with the source's, so a copy
     * and its source share one instance.
     */
    Md5FileNameGenerator fileNameGenerator;
    ImageLoadingProgressListener progressListener;
    File mCustomHttpDiskCacheFile;
    File mCustomWorkDiskCacheFile;
    /**
     * Both sizes stay 0 until the matching setHttpDiskCacheDir or setWorkDiskCacheDir call; the
     * re-init methods pass the stored size back in unchanged.
     */
    int mCustomHttpDiskCacheSize;
    int mCustomWorkDiskCacheSize;
    /**
     * May be null until setThreadPoolInfo or copy() is called; copy() creates one with argument 0
     * on the source when missing.
     */
    ThreadPoolManager.ThreadPoolInfo threadPoolInfo;
    String mimeType;

    //消息 what
    private String what = DEFAULT_WHAT;

    /**加载参数 */
    private ImageArg arg = ImageArg.normal;
    /**目标图片大小  */
    private ImageSize imageSize = null;
    /**内存缓存,默认缓存 */
    private boolean isMemCache = true;
    /**硬盘缓存，默认不缓存 */
    private boolean isWorkDiskCache = false;
    /**加载的图片是gif，默认不是gif*/
    private boolean isGifLoad = false;
    /**在用户线程加载数据：不走流程控制直接在用户线程加载数据*/
    private boolean isLoadInUserThread = false;
    /**考虑图片旋转，默认false*/
    private boolean isConsiderExifParams = false;

    /**图片缩放方式 */
    private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_INT;

    String assetName = null;

    /**是否为从assets加载 */
    private boolean isFromAsset = false;
    //消息处理者
    private Handler mHandler;
    //判断url类型
    ImageScheme scheme = ImageScheme.HTTP;
    //给解码用的参数
    int inSampleSize = 0;
    /**
     * Default decode config of 4 bytes per pixel; copy() passes the current value on.
     */
    Bitmap.Config inPreferredConfig = Bitmap.Config.ARGB_8888;
    /**
     * BitmapFactory.Options#inDensity
     */
    int inDensity = -1;
    /**
     * BitmapFactory.Options#inTargetDensity
     * inTargetDensity在inDensity为0的情况下无效，inDensity必须是非零值
     */
    int inTargetDensity = -1;
    /**
     * 是否在消息中检查内存缓存
     */
    private boolean checkMemCacheInMessage = false;

    /**
     * Public and not copied by copy(), so every copy starts at unknown whatever the source holds.
     */
    public FailType failtype = FailType.unknown;

    /**
     * 构造函数，获取图片时使用的参数
     * @param imageUrl   	图片的url
     * @param width         图片最终显示的目标宽高
     * @param height        图片最终显示的目标宽高
     */
    public ImageLoadParam(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        // The one-argument and no-argument constructors pass -1 for both sides, so -1 stands in
        // this class for a size that was not given.
        this.imageSize = new ImageSize(width, height);
        fileNameGenerator = new Md5FileNameGenerator();
    }

    /**
     * 复制参数，副本的 original 指向当前对象
     */
    public ImageLoadParam copy() {
        // The copy gets a new ImageSize built from the current width and height, not the same
        // ImageSize object.
        ImageLoadParam ret = new ImageLoadParam(imageUrl, imageSize.width,
                imageSize.height);
        ret.what = what;
        ret.arg = arg;
        ret.isMemCache = isMemCache;
        ret.isWorkDiskCache = isWorkDiskCache;
        ret.imageScaleType = imageScaleType;
        ret.isFromAsset = isFromAsset;
        ret.isGifLoad = isGifLoad;
        ret.isLoadInUserThread = isLoadInUserThread;
        ret.isConsiderExifParams = isConsiderExifParams;
        // Only loads not run in the user thread get a handler. A null handler on the source is
        // filled in only when copy() runs on the main thread. Called from any other thread with no
        // handler yet, the copy gets null.
        if (!isLoadInUserThread) {
            // new Handler() binds to the Looper of the calling thread, which this check makes the
            // main Looper. It is stored on the source, so later copies of the same source reuse
            // it.
            if (mHandler == null && Looper.myLooper() == Looper.getMainLooper()) {
                //调用者一定是在主线程所以 下面这个handler一定会回调到主线程
                mHandler = new Handler();
            }
            ret.mHandler = mHandler;
        } else {
            // Loads run in the user thread never get a handler, even if the source already holds
            // one.
            ret.mHandler = null;
        }
        ret.tag = tag;
        ret.arg1 = arg1;
        ret.arg2 = arg2;
        ret.arg3 = arg3;
        // Links the snapshot back to this object so disk cache re-init on the copy can update the
        // caller's settings.
        ret.original = this;
        ret.mCustomHttpDiskCacheFile = mCustomHttpDiskCacheFile;
        ret.mCustomWorkDiskCacheFile = mCustomWorkDiskCacheFile;
        ret.mCustomHttpDiskCacheSize = mCustomHttpDiskCacheSize;
        ret.mCustomWorkDiskCacheSize = mCustomWorkDiskCacheSize;
        ret.scheme = scheme;
        ret.inSampleSize = inSampleSize;
        ret.inPreferredConfig = inPreferredConfig;
        ret.checkMemCacheInMessage = checkMemCacheInMessage;
        ret.inDensity = inDensity;
        ret.inTargetDensity = inTargetDensity;
        // Created on the source rather than only on the copy, so all copies of one source share
        // the same ThreadPoolInfo instance.
        if (null == threadPoolInfo) {
            threadPoolInfo = new ThreadPoolManager.ThreadPoolInfo(0);
        }
        ret.threadPoolInfo = threadPoolInfo;
        ret.fileNameGenerator = fileNameGenerator;
        ret.progressListener = progressListener;
        ret.mimeType = mimeType;
        return ret;
    }

    public ImageLoadParam() {
        // Empty URL and -1 for both target sides; setImageUrl is expected before loading.
        this("", -1, -1);
    }

    public ImageLoadParam(String imageUrl) {
        this(imageUrl, -1, -1);
    }

    public void setImageArg(ImageArg arg) {
        this.arg = arg;
    }

    public ImageArg getArg() {
        return arg;
    }

    public ImageSize getImageSize() {
        return imageSize;
    }

    public void setImageSize(ImageSize imageSize) {
        this.imageSize = imageSize;
    }

    public boolean isMemCache() {
        return isMemCache;
    }

    public void setMemCache(boolean isMemCache) {
        this.isMemCache = isMemCache;
    }

    public boolean isWorkDiskCache() {
        return isWorkDiskCache;
    }

    public void setWorkDiskCache(boolean isWorkDiskCache) {
        this.isWorkDiskCache = isWorkDiskCache;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public ImageScaleType getImageScaleType() {
        return imageScaleType;
    }

    /**
     * 图片缩放方式
     */
    public void setImageScaleType(ImageScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    public boolean isFromAsset() {
        return isFromAsset;
    }

    public void setFromAsset(boolean isFromAsset) {
        this.isFromAsset = isFromAsset;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWhat() {
        return what;
    }

    public void setWhat(String what) {
        this.what = what;
    }

    public boolean isLoadInUserThread() {
        return isLoadInUserThread;
    }

    public void setLoadInUserThread(boolean isLoadInUserThread) {
        this.isLoadInUserThread = isLoadInUserThread;
    }

    public boolean isConsiderExifParams() {
        return isConsiderExifParams;
    }

    public void setConsiderExifParams(boolean isConsiderExifParams) {
        this.isConsiderExifParams = isConsiderExifParams;
    }

    public boolean isGifLoad() {
        return isGifLoad;
    }

    public void setGifLoad(boolean isGifLoad) {
        this.isGifLoad = isGifLoad;
    }

    public File getCustomHttpDiskCacheFile() {
        return mCustomHttpDiskCacheFile;
    }

    public File getCustomWorkDiskCacheFile() {
        return mCustomWorkDiskCacheFile;
    }

    public int getCustomHttpDiskCacheSize() {
        return mCustomHttpDiskCacheSize;
    }

    public int getCustomWorkDiskCacheSize() {
        return mCustomWorkDiskCacheSize;
    }

    /**
     * 设置http的自定义磁盘缓存目录
     * @param diskCacheDir 磁盘缓存目录:
     * @param customHttpDiskCacheSize  custom dir max size
     */
    public void setHttpDiskCacheDir(String diskCacheDir, int customHttpDiskCacheSize) {
        // Resolves the dir name through ImageLoader.appContext, so that context must be set before
        // this call. Unlike setWorkDiskCacheDir, this leaves the isWorkDiskCache flag untouched.
        mCustomHttpDiskCacheFile = ImageFileUtils.getDiskCacheDir(ImageLoader.appContext, diskCacheDir);
        mCustomHttpDiskCacheSize = customHttpDiskCacheSize;
        // Registering here means the custom cache is set up as soon as the dir is set, not when a
        // load starts.
        ImageCacheManager.instance().initCustomDiskCache(mCustomHttpDiskCacheFile, customHttpDiskCacheSize);
    }

    /**
     * 设置work的自定义磁盘缓存目录，同时打开硬盘缓存
     * @param diskCacheDir 磁盘缓存目录:
     * @param customWorkDiskCacheSize custom dir max size
     */
    public void setWorkDiskCacheDir(String diskCacheDir, int customWorkDiskCacheSize) {
        // Setting a custom work dir turns on work disk caching for this object, even if
        // setWorkDiskCache(false) was called before.
        isWorkDiskCache = true;
        this.mCustomWorkDiskCacheFile = ImageFileUtils.getDiskCacheDir(ImageLoader.appContext, diskCacheDir);
        mCustomWorkDiskCacheSize = customWorkDiskCacheSize;
        ImageCacheManager.instance().initCustomDiskCache(mCustomWorkDiskCacheFile, customWorkDiskCacheSize);
    }

    /**
     * re-init custom disk cache dirs that do not exist or are not writable.
     * @param checkAvailableSize when true, also re-init dirs with less than 10M usable space.
     */
    public void checkIfCustomDiskPathExist(boolean checkAvailableSize) {
        // 10 * 1024 * 1024 = 10485760 bytes, the lowest usable space accepted when
        // checkAvailableSize is true.
        int size10M = 10 * 1024 * 1024;
        if (mCustomHttpDiskCacheFile != null) {
            // Sets the dir again when it is missing or not writable, or, with checkAvailableSize,
            // when it has under 10 MiB free. Only getName(), the last path segment, is passed on,
            // so getDiskCacheDir resolves the location again from that name.
            if (!mCustomHttpDiskCacheFile.exists() || !mCustomHttpDiskCacheFile.canWrite() || (checkAvailableSize && ImageFileUtils.getUsableSpace(mCustomHttpDiskCacheFile) < size10M)) {
                setHttpDiskCacheDir(mCustomHttpDiskCacheFile.getName(), mCustomHttpDiskCacheSize);
                // Copies hold the same File reference as their source, so the new File and size
                // are written back here; later copies taken from original then use the refreshed
                // dir.
                if (original != null) {
                    original.mCustomHttpDiskCacheSize = mCustomHttpDiskCacheSize;
                    original.mCustomHttpDiskCacheFile = mCustomHttpDiskCacheFile;
                }
            }
        }
        if (mCustomWorkDiskCacheFile != null) {
            if (!mCustomWorkDiskCacheFile.exists() || !mCustomWorkDiskCacheFile.canWrite() || (checkAvailableSize && ImageFileUtils.getUsableSpace(mCustomWorkDiskCacheFile) < size10M)) {
                // setWorkDiskCacheDir also sets isWorkDiskCache to true, but only on this object;
                // original gets just the file and size.
                setWorkDiskCacheDir(mCustomWorkDiskCacheFile.getName(), mCustomWorkDiskCacheSize);
                if (original != null) {
                    original.mCustomWorkDiskCacheSize = mCustomWorkDiskCacheSize;
                    original.mCustomWorkDiskCacheFile = mCustomWorkDiskCacheFile;
                }
            }
        }
    }

    /**
     * 重新初始化自定义磁盘缓存目录
     */
    public void reinitCustomDiskCacheDir() {
        // Unlike checkIfCustomDiskPathExist, re-registers each custom dir that is set, without
        // checking it first, and writes the result back to original the same way.
        if (mCustomHttpDiskCacheFile != null) {
            setHttpDiskCacheDir(mCustomHttpDiskCacheFile.getName(), mCustomHttpDiskCacheSize);
            if (original != null) {
                original.mCustomHttpDiskCacheSize = mCustomHttpDiskCacheSize;
                original.mCustomHttpDiskCacheFile = mCustomHttpDiskCacheFile;
            }
        }
        if (mCustomWorkDiskCacheFile != null) {
            setWorkDiskCacheDir(mCustomWorkDiskCacheFile.getName(), mCustomWorkDiskCacheSize);
            if (original != null) {
                original.mCustomWorkDiskCacheSize = mCustomWorkDiskCacheSize;
                original.mCustomWorkDiskCacheFile = mCustomWorkDiskCacheFile;
            }
        }
    }

    public ImageScheme getScheme() {
        return scheme;
    }

    public void setImageScheme(ImageScheme scheme) {
        this.scheme = scheme;
    }

    public int getInSampleSize() {
        return inSampleSize;
    }

    public void setInSampleSize(int inSampleSize) {
        this.inSampleSize = inSampleSize;
    }

    public Bitmap.Config getInPreferredConfig() {
        return inPreferredConfig;
    }

    /**
     * 解码时使用的 Bitmap.Config
     * @param inPreferredConfig preferred bitmap config for decoding
     */
    public void setInPreferredConfig(Bitmap.Config inPreferredConfig) {
        this.inPreferredConfig = inPreferredConfig;
    }

    public boolean isCheckMemCacheInMessage() {
        return checkMemCacheInMessage;
    }

    public void setCheckMemCacheInMessage(boolean checkMemCacheInMessage) {
        this.checkMemCacheInMessage = checkMemCacheInMessage;
    }

    public int getInTargetDensity() {
        return inTargetDensity;
    }

    public void setInTargetDensity(int inTargetDensity) {
        this.inTargetDensity = inTargetDensity;
    }

    public int getInDensity() {
        return inDensity;
    }

    public void setInDensity(int inDensity) {
        this.inDensity = inDensity;
    }

    /**
     * Package-private, so only loader classes in this package read it; it returns null on an
     * object that was never copied and had no info set.
     */
    ThreadPoolManager.ThreadPoolInfo getThreadPoolInfo() {
        return threadPoolInfo;
    }

    public void setThreadPoolInfo(ThreadPoolManager.ThreadPoolInfo threadPoolInfo) {
        this.threadPoolInfo = threadPoolInfo;
    }

    /**
     * 图片加载进度监听
     * @param listener ImageLoadingProgressListener
     */
    public void setProgressListener(ImageLoadingProgressListener listener) {
        progressListener = listener;
    }

    public ImageLoadingProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * 获取资源文件的mime类型
     * @return String
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * 设置资源文件的mime类型
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
