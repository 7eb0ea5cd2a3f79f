/*
 * Process-wide singleton that holds three cache layers: an in-memory LruCache of bitmaps keyed by
 * string, two size-limited disk caches under fixed folder names (raw HTTP downloads and processed
 * bitmaps), and extra disk caches registered per custom directory. init must run before any disk
 * cache method, because the local caches are only built there and checkIfDiskExist and
 * clearDiskCache dereference them directly. The two local caches are replaced together under the
 * manager's monitor, the custom-cache map is guarded by its own lock, and file writes lock on the
 * disk cache instance as the DiscCacheAware contract asks.
 */
package com.aliyun.imageload.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.aliyun.imageload.ImageLoadConfig;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.ImageLoadTask;
import com.aliyun.imageload.cache.disk.DiscCacheAware;
import com.aliyun.imageload.cache.disk.TotalSizeLimitedDiscCache;
import com.aliyun.imageload.utils.ImageFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 内存缓存、HTTP下载文件的磁盘缓存和加工后图片的工作磁盘缓存
 */
public class ImageCacheManager {
	private static final String HTTP_CACHE_DIR = "image_http";
	private static final String WORK_CACHE_DIR = "image_work";

	/**
	 * Created lazily by instance(), which is synchronized on the class so concurrent first calls
	 * get the same object.
	 */
	private static ImageCacheManager mInstance;

	private Context mContext;
	private LruCache<String, Bitmap> mMemCache;
	private int mHttpDiskCacheSize;
	private int mWorkDiskCacheSize;
	private TotalSizeLimitedDiscCache mLocalHttpCache;
	private TotalSizeLimitedDiscCache mLocalWorkCache;
	/** 自定义目录 -> 磁盘缓存 */
	private final HashMap<File, TotalSizeLimitedDiscCache> mCustomCaches = new HashMap<File, TotalSizeLimitedDiscCache>();

	public static synchronized ImageCacheManager instance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	/**
	 * 内存缓存用配置中的LruCache，没有时按memCacheSize（字节）创建，为0时取最大内存的百分比
	 */
	public void init(Context context, ImageLoadConfig config) {
		mContext = context;
		mMemCache = config.getMemCache();
		if (mMemCache == null) {
			int size = config.getMemCacheSize();
			if (size <= 0) {
				// The budget is a share of the heap limit: for example a percentage value of 0.125
				// with a 64 MiB maxMemory gives an 8 MiB cache.
				size = (int) (Runtime.getRuntime().maxMemory() * config.getMemoryCacheSizePercentage());
			}
			// Only a cache built here is measured in bytes; an LruCache supplied through the
			// config keeps whatever sizeOf it defines.
			mMemCache = new LruCache<String, Bitmap>(size) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Entries weigh their pixel byte count, so the LruCache maximum is a byte
					// budget rather than an entry count.
					return bitmap.getByteCount();
				}
			};
		}
		mHttpDiskCacheSize = config.getHttpDiskCacheSize();
		mWorkDiskCacheSize = config.getWorkDiskCacheSize();
		// Disk caches are rebuilt on every init, and each new cache rescans its directory to
		// rebuild its size bookkeeping.
		initLocalDiskCache();
	}

	/**
	 * Both local caches are swapped under the same monitor that the synchronized getters use, so a
	 * reader sees either the old or the new instance.
	 */
	private synchronized void initLocalDiskCache() {
		mLocalHttpCache = new TotalSizeLimitedDiscCache(ImageFileUtils.getDiskCacheDir(mContext, HTTP_CACHE_DIR), mHttpDiskCacheSize);
		mLocalWorkCache = new TotalSizeLimitedDiscCache(ImageFileUtils.getDiskCacheDir(mContext, WORK_CACHE_DIR), mWorkDiskCacheSize);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		// The global IS_MEM_CACHE switch turns every lookup into a miss; a null key is also a miss
		// rather than an error.
		if (!ImageLoadConfig.IS_MEM_CACHE || mMemCache == null || key == null) {
			return null;
		}
		return mMemCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (ImageLoadConfig.IS_MEM_CACHE && mMemCache != null && key != null && bitmap != null) {
			mMemCache.put(key, bitmap);
		}
	}

	public void removeBitmapFromMemCache(String key) {
		// Removal and clearing ignore IS_MEM_CACHE, so entries added before the switch was turned
		// off can still be dropped.
		if (mMemCache != null && key != null) {
			mMemCache.remove(key);
		}
	}

	public void clearMemCache() {
		if (mMemCache != null) {
			mMemCache.evictAll();
		}
	}

	public void clearDiskCache() {
		// Clears the files of both local caches and every registered custom cache; requires init
		// to have run.
		getLocalHttpCache().clear();
		getLocalWorkCache().clear();
		synchronized (mCustomCaches) {
			for (DiscCacheAware cache : mCustomCaches.values()) {
				cache.clear();
			}
		}
	}

	/**
	 * 登记一个自定义目录的磁盘缓存，同一目录同一大小只登记一次
	 */
	public void initCustomDiskCache(File dir, int maxSize) {
		synchronized (mCustomCaches) {
			TotalSizeLimitedDiscCache cache = mCustomCaches.get(dir);
			// A directory registered again with a different limit gets a new cache that rescans
			// it; the same limit keeps the existing instance and its recency order.
			if (cache == null || cache.getSizeLimit() != maxSize) {
				mCustomCaches.put(dir, new TotalSizeLimitedDiscCache(dir, maxSize));
			}
		}
	}

	public DiscCacheAware getCustomHttpDiskCache(ImageLoadParam param) {
		return getCustomDiskCache(param.getCustomHttpDiskCacheFile());
	}

	public DiscCacheAware getCustomWorkDiskCache(ImageLoadParam param) {
		return getCustomDiskCache(param.getCustomWorkDiskCacheFile());
	}

	/**
	 * Returns null when no cache was registered for that directory.
	 */
	private DiscCacheAware getCustomDiskCache(File dir) {
		synchronized (mCustomCaches) {
			return mCustomCaches.get(dir);
		}
	}

	public synchronized DiscCacheAware getLocalHttpCache() {
		return mLocalHttpCache;
	}

	public synchronized DiscCacheAware getLocalWorkCache() {
		return mLocalWorkCache;
	}

	/**
	 * 本地缓存目录被删除或不可写时重新建立，自定义目录交给param检查
	 * @param checkAvailableSize 自定义目录是否同时检查剩余空间
	 */
	public void checkIfDiskExist(ImageLoadParam param, boolean checkAvailableSize) {
		File httpDir = mLocalHttpCache.getDirectory();
		File workDir = mLocalWorkCache.getDirectory();
		// If any one of the four checks fails, both local caches are rebuilt, and getDiskCacheDir
		// recreates the folder or falls back to another location.
		if (!httpDir.exists() || !httpDir.canWrite() || !workDir.exists() || !workDir.canWrite()) {
			initLocalDiskCache();
		}
		param.checkIfCustomDiskPathExist(checkAvailableSize);
	}

	/**
	 * 把加工后的图片写入工作磁盘缓存，文件名为task.localWorkName
	 */
	public void addBitmapToWorkDiskCache(ImageLoadTask task, Bitmap bitmap) {
		if (bitmap == null || task.localWorkName == null) {
			return;
		}
		// The param's custom work directory takes precedence when set; its cache must have been
		// registered through initCustomDiskCache beforehand.
		DiscCacheAware cache = task.param.getCustomWorkDiskCacheFile() != null ? getCustomWorkDiskCache(task.param) : getLocalWorkCache();
		// Locking the cache instance keeps two writers of the same file name from interleaving,
		// and keeps a write from overlapping the eviction done in put.
		synchronized (cache) {
			// get also marks the name as recently used; the file may not exist yet and is created
			// by the FileOutputStream below.
			File file = cache.get(task.localWorkName);
			OutputStream os = null;
			boolean saved = false;
			try {
				os = new BufferedOutputStream(new FileOutputStream(file), 32 * 1024);
				// Bitmaps with alpha go to PNG to keep transparency, which ignores the quality
				// value; opaque ones go to JPEG at quality 90.
				saved = bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
			} catch (IOException e) {
				Log.e(ImageLoadConfig.LOG_TAG, "ImageCacheManager addBitmapToWorkDiskCache() failed, url:" + task.param.getImageUrl(), e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						// A failed close may leave part of the 32 KiB buffer unwritten, so the
						// file is treated as not saved.
						saved = false;
					}
				}
			}
			// On success put records the file's new length and may evict older files; on failure
			// the partial file is deleted so no truncated image remains under that name.
			if (saved) {
				cache.put(task.param.getImageUrl(), file);
			} else {
				file.delete();
			}
		}
	}

	/**
	 * 缓存目录无权限时重新选择本地目录和自定义目录
	 */
	public void reinitDiskCacheDir(ImageLoadParam param) {
		// Rebuilding the local caches calls getDiskCacheDir again, which can pick the internal
		// cache folder when external storage is no longer usable.
		initLocalDiskCache();
		param.reinitCustomDiskCacheDir();
	}
}
