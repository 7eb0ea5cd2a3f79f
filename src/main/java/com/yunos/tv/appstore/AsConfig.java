/*
 * Shared tuning values for focus animation, page flipping, image caches and the auto-update
 * window.
 */
package com.yunos.tv.appstore;

/**
 * 应用配置
 */
public class AsConfig {

    /** 焦点框移动帧数 */
    public static int focusFrameRate = 5;
    /** 放大帧数 */
    public static int scaleFrameRate = 5;
    /** 翻页滚动帧数 */
    public static int flipScrollFrame = 10;
    /** 快速翻页步长 */
    public static int flipScrollFastStep = 100;
    /**
     * Static and mutable: a change made at runtime reaches every later reader.
     */
    public static boolean flipEnable = true;
    public static boolean flipFastScrollHandle = true;
    /** 图片内存缓存, KB */
    public static final int imgLoaderMemoryCacheSize = 8192;
    /** 图片磁盘缓存, MB */
    public static final int imgLoaderDiskCacheSize = 50;
    /** 自动更新时段 {开始小时, 结束小时} */
    public static final int[] AUTO_UPDATE_TIME = { 1, 5 };
}
