package com.aliyun.imageload;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.aliyun.imageload.entity.QueueProcessingType;

/**
 * load global config.
 */
public class ImageLoadConfig {

    public static final String LOG_TAG = "ImageCache";//log tag for debug
    /**
     * Process-wide flag; setPrintLogs on any instance changes it for every ImageLoadConfig.
     */
    public static boolean PRINT_LOG = false;

    private int threadCount = 0;
    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes; the same default applies to the http disk cache below.
     */
    private int workDiskCacheSize = 1024 * 1024 * 20;// 20M
    private int httpDiskCacheSize = 1024 * 1024 * 20;// 20M
    private float memoryCacheSizePercentage = 0.25f;
    /**
     * Stays 0 until setMemCacheSize is called; no value is derived from memoryCacheSizePercentage
     * here.
     */
    private int memCacheSize = 0;

    private String assetCacheDir;
    /**
     * Thread.NORM_PRIORITY is 5, so loader threads default to priority 4.
     */
    private int threadPriority = Thread.NORM_PRIORITY - 1;
    // default queue type when image loaded:
    private QueueProcessingType queueType = QueueProcessingType.LIFO;
    private LruCache<String, Bitmap> memCache;
    /**
     * These three fields are static, so the instance setters below change them for every config in
     * the process.
     */
    public static boolean IS_MEM_CACHE = true;
    public static String CUSTOM_SDCARD_DIR = "yunos";
    public static boolean IS_CUSTOM_SDCARD_PATH = true;

    /**
     * set custom sdcard path, using the default dir "yunos".
     * @param isCustomSdcardPath true custom sdcard path
     */
    public void setCustomSdcardPath(boolean isCustomSdcardPath) {
        // Passing false still resets CUSTOM_SDCARD_DIR to "yunos".
        setCustomSdcardPath(isCustomSdcardPath, "yunos");
    }

    /**
     * set custom sdcard path.
     * @param isCustomSdcardPath true custom sdcard path
     * @param customDir custom sdcard dir name
     */
    public void setCustomSdcardPath(boolean isCustomSdcardPath, String customDir) {
        // Writes static state, so the last call wins across all instances.
        IS_CUSTOM_SDCARD_PATH = isCustomSdcardPath;
        CUSTOM_SDCARD_DIR = customDir;
    }

    /**
     * set is memory cache
     * @param isMemCache true need memory cache
     */
    public void setIsMemCache(boolean isMemCache) {
        IS_MEM_CACHE = isMemCache;
    }

    public void setPrintLogs(boolean printLog) {
          PRINT_LOG = printLog;
    }

    public QueueProcessingType getQueueType() {
        return queueType;
    }

    public void setQueueType(QueueProcessingType queueType) {
        this.queueType = queueType;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    /**
     * Clamps to Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1..10): 0 becomes 1 and 15 becomes 10.
     */
    public void setThreadPriority(int threadPriority) {
        if (threadPriority < Thread.MIN_PRIORITY) {
            threadPriority = Thread.MIN_PRIORITY;
        } else if (threadPriority > Thread.MAX_PRIORITY) {
            threadPriority = Thread.MAX_PRIORITY;
        }
        this.threadPriority = threadPriority;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setMemCacheSize(int memCacheSize) {
        this.memCacheSize = memCacheSize;
    }

    public int getMemCacheSize() {
        return memCacheSize;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getWorkDiskCacheSize() {
        return workDiskCacheSize;
    }

    /**
     * set work disk cache size.
     * @param workDiskCacheSize work cache data in disk max size,default is 20M
     */
    public void setWorkDiskCacheSize(int workDiskCacheSize) {
        this.workDiskCacheSize = workDiskCacheSize;
    }

    public int getHttpDiskCacheSize() {
        return httpDiskCacheSize;
    }

    /**
     * set http disk cache size
     * @param httpDiskCacheSize http url cache data in disk max size,default is 20M
     */
    public void setHttpDiskCacheSize(int httpDiskCacheSize) {
        this.httpDiskCacheSize = httpDiskCacheSize;
    }

    public float getMemoryCacheSizePercentage() {
        return memoryCacheSizePercentage;
    }

    /**
     * set memory cache size percentage of total max memory.
     * ex: setPercentageOfMemoryForCache(0.25f);
     * @param percentageOfMemoryForCache memory cache size percentage of total max memory.
     */
    public void setPercentageOfMemoryForCache(float percentageOfMemoryForCache) {
        this.memoryCacheSizePercentage = percentageOfMemoryForCache;
    }

    public String getAssetCacheDir() {
        return assetCacheDir;
    }

    public void setAssetCacheDir(String assetCacheDir) {
        this.assetCacheDir = assetCacheDir;
    }

    public LruCache<String, Bitmap> getMemCache() {
        return memCache;
    }

    public void setMemCache(LruCache<String, Bitmap> memCache) {
        this.memCache = memCache;
    }
}
