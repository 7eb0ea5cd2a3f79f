/*
 * Schedules image loads in two stages. Each task is posted to one background HandlerThread, where
 * it is checked again against the memory cache, bound to its view, given a target size and cache
 * file names, and checked against the asset and disk caches. It is then handed to a thread pool
 * chosen from the task's pool info. A process-wide singleton holds the state the tasks share: a
 * view-to-key map, per-key locks, a pause flag with its monitor, a slow-network flag and the
 * downloader. The asset directory is read only in the constructor, so init must run before
 * anything else calls instance().
 */
package com.aliyun.imageload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.aliyun.imageload.cache.ImageCacheManager;
import com.aliyun.imageload.download.BaseImageDownloader;
import com.aliyun.imageload.entity.ControllerType;
import com.aliyun.imageload.entity.ImageLoadType;
import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.entity.LoadResult;
import com.aliyun.imageload.utils.ImageSizeUtils;
import com.aliyun.imageload.utils.KeyedLock;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoadWorker {
	public static final String TAG = "ImageLoadWorker";
	
	/**
	 * Volatile so the double-checked locking in instance() never hands out a partly built object.
	 */
	private static volatile ImageLoadWorker mInstance;
	public static final int MSG_SCADULE_TASK = 3000;
	
	/**
	 * All scheduling messages run on this one thread, so handleScaduleTask calls never overlap.
	 */
	private final HandlerThread mHandlerThread = new HandlerThread(TAG);
	private final InternalHandler mHandler;
	
	/**
	 * Stays null when no asset directory is set or listing it fails, which turns off asset loading
	 * for every HTTP task.
	 */
	private List<String> cacheImageNames = null;
	private static String assetCacheDir;
	
	ThreadPoolManager poolManager; //缓存图片请求的线程池(包括磁盘缓存图片读取)
	final KeyedLock<String> mLock;  //每个Key对应一个可重入锁, 防止多线程读取同一文件，导致重复MemoryCache的Value
	
	/**
	 * Keyed by the view's hashCode, valued by the memory cache key that view last asked for; every
	 * access synchronizes on the map itself.
	 */
	private final SparseArray<String> cacheKeysForViews;	
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final Object pauseLock = new Object();
	private final AtomicBoolean slowNetwork = new AtomicBoolean(false);
	private BaseImageDownloader downloader;
	
	/**
	 * The thread is started before the handler is built because getLooper() has no looper to
	 * return until the thread runs.
	 */
	private ImageLoadWorker() {
		mHandlerThread.start();
		mHandler = new InternalHandler(mHandlerThread.getLooper());		
		
		poolManager = new ThreadPoolManager();		
		mLock = new KeyedLock<String>();	
		cacheKeysForViews = new SparseArray<String>();
		
		// Reads ImageLoader.appContext, so ImageLoader.init must have set it before the first
		// instance() call.
		downloader = new BaseImageDownloader(ImageLoader.appContext);
		
		if(!TextUtils.isEmpty(assetCacheDir)){
			try {
				cacheImageNames = Arrays.asList(ImageLoader.appContext.getAssets().list(assetCacheDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void init(ImageLoadConfig config) {
		assetCacheDir = config.getAssetCacheDir();
		instance().setDefaultThreadPool(config);
	}	
	
	public void setDefaultThreadPool(ImageLoadConfig config) {
		ThreadPoolManager.ThreadPoolInfo info = new ThreadPoolManager.ThreadPoolInfo(
				0, 
				config.getThreadCount(),
				config.getThreadPriority(),
				config.getQueueType());
		poolManager.setDefaultPoolInfo(info);
	}
	
	/**
	 * Double-checked locking: the unsynchronized read covers the common case, and the second check
	 * stops two racing threads from each building a worker.
	 */
	public static ImageLoadWorker instance() {
		if (mInstance == null) {
			synchronized (ImageLoadWorker.class) {
				if (mInstance == null) {
					mInstance = new ImageLoadWorker();
				}
			}
		}
		return mInstance;
	}	
	
	public void shutdownThreadPool(int threadPoolId){
		poolManager.shutdownThreadPool(threadPoolId);
	}
	
	/**
	 * Returns at once; the task runs later on the handler thread, in posting order.
	 */
	public void scaduleTask(ImageLoadTask task) {
		Message msg = mHandler.obtainMessage(MSG_SCADULE_TASK, task);
		msg.sendToTarget();
	}
	
	private class InternalHandler extends Handler {

		public InternalHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCADULE_TASK: {
				ImageLoadTask task = (ImageLoadTask) msg.obj;
				handleScaduleTask(task);
				break;
			}
			default:
				break;
			}
		}
	}	
	
	
	/**
	 * Runs on the handler thread. It either answers from memory and returns, or sends the task to
	 * the pool with its file names, size and loadFromDisk set.
	 */
	private void handleScaduleTask(final ImageLoadTask task) {		
		final ImageLoadParam copyParam = task.param;
		ControllerType controllerType = task.controllerType;
		final OnImageLoadListener listener = task.onCacheLoadListener;
		final View view = task.mView;	
		String memCacheKey = task.memCacheKey;
		
		
		boolean isCachedOnDisk = false; 	
		// When this flag is set, ImageLoader skipped the memory check before posting, so it
		// happens here; GIF loads never read the memory cache.
		if(copyParam.isCheckMemCacheInMessage()) { //消息发送之前没有检查过内存缓存	
			Bitmap bitmap = null;
			if (!copyParam.isGifLoad()) {
				bitmap = ImageCacheManager.instance().getBitmapFromMemCache(memCacheKey);
			}
			if (bitmap != null) {
				if (!bitmap.isRecycled()) { //确保取出有效的Bitmap
					if(ImageLoadConfig.PRINT_LOG){
						Log.d("ImageCache", String.format("%s handleScaduleTask(): memory exist, url:%s", TAG, copyParam.getImageUrl()));
					}
					
					// BACKSTAGE tasks get no callback but still stop here, because the bitmap is
					// already cached.
					if (ControllerType.BACKSTAGE != controllerType) {
						final LoadResult result = new LoadResult();
						result.imageLoadType = ImageLoadType.memory;
						result.bitmap = bitmap;
						if(view != null){//如果不在消息队列之后取消某个View的加载，容易导致显示的图错位
							cancelDisplayTaskFor(view);
						}					
						// In user-thread mode the listener runs on this handler thread; otherwise
						// it is posted to the param's handler.
						if (copyParam.isLoadInUserThread()) {
							listener.onLoadComplete(view, result, copyParam);
						} else {
							copyParam.getHandler().post(new Runnable() {
								public void run() {
									listener.onLoadComplete(view, result, copyParam);
								}
							});
						}
					}
					return;
				} else {
					// A recycled bitmap is dropped from the cache, and the task goes on to a
					// normal load.
					ImageCacheManager.instance().removeBitmapFromMemCache(memCacheKey);
				}
			}
			
						
		} 
		
		// Binding here, on the serial handler thread, means the view's entry holds the key of the
		// latest request scheduled for it.
		if(view != null){//如果不在消息队列之后将map中的View与URL关联，不然显示的图可能错位
			prepareDisplayTaskFor(view, memCacheKey);
		} 
		
		//获取view的ImageSize
		if(copyParam.getImageSize().width < 0 || copyParam.getImageSize().height < 0){
			// A negative width or height means no size was given, so one is derived from the view.
			copyParam.setImageSize(ImageSizeUtils.defineTargetSizeForView(view));
		}
		
		//工作缓存的文件名
		if (copyParam.isWorkDiskCache()) {
			// The work name comes from memCacheKey, which includes the arg ordinal, so each arg
			// gets its own file; the HTTP name below comes from the URL alone.
			task.localWorkName = copyParam.fileNameGenerator.generate(memCacheKey);
		} else {
			task.localWorkName = null;
		}
		
		//HTTP类型
		ThreadPoolExecutor taskExecutor = poolManager.getThreadPool(task.param.getThreadPoolInfo());
		if(copyParam.scheme == ImageScheme.HTTP){
			task.localHttpName = copyParam.fileNameGenerator.generate(copyParam.getImageUrl());
			// An asset is used only if the listed names contain assetName; the path is then
			// rebuilt as directory + "/" + file name, using the work name when the work cache is
			// on. Otherwise the flag is cleared.
			if(copyParam.isFromAsset() && cacheImageNames != null && cacheImageNames.contains(task.param.assetName)){
				copyParam.assetName = assetCacheDir + "/" + (copyParam.isWorkDiskCache() ? task.localWorkName : task.localHttpName);
			} else {
				copyParam.setFromAsset(false);
			}	
			
			if(copyParam.isFromAsset()){
				if(ImageLoadConfig.PRINT_LOG){
					Log.d("ImageCache", String.format("%s handleScaduleTask(HTTP): asset, url:%s", TAG, copyParam.getImageUrl()));
				}
				// Asset tasks skip the disk checks, so loadFromDisk keeps whatever value the task
				// already had.
				taskExecutor.execute(task);
				return;
			}
			
			//检查缓存情况
			if (copyParam.isWorkDiskCache()) {//工作缓存，本地预加工图
				// Lookup order is custom work cache, default work cache, custom HTTP cache,
				// default HTTP cache; the first existing file stops the search.
				if(copyParam.getCustomWorkDiskCacheFile() != null){
					isCachedOnDisk = ImageCacheManager.instance().getCustomWorkDiskCache(copyParam).get(task.localWorkName).exists();
				}  
				
				if(isCachedOnDisk == false){
					isCachedOnDisk = ImageCacheManager.instance().getLocalWorkCache().get(task.localWorkName).exists();
				}
			} 
			
			if(isCachedOnDisk == false){//HTTP缓存	
				if(copyParam.getCustomHttpDiskCacheFile() != null){
					isCachedOnDisk = ImageCacheManager.instance().getCustomHttpDiskCache(copyParam).get(task.localHttpName).exists();
				}  
				
				if(isCachedOnDisk == false){
					isCachedOnDisk = ImageCacheManager.instance().getLocalHttpCache().get(task.localHttpName).exists();
				}				
			}		
			
			
		} else {
			//非HTTP类型均视为从本地加载
			isCachedOnDisk = true;
		} 
		
		// True for every non-HTTP scheme, and for HTTP only when a cached file was found.
		task.loadFromDisk = isCachedOnDisk;
		
		if(ImageLoadConfig.PRINT_LOG){
			Log.d("ImageCache", String.format("%s handleScaduleTask(): ImageSize:%s, user_scheme:%s, isCachedOnDisk:%b, url:%s", 
						TAG, 
						copyParam.getImageSize().toString(),
						copyParam.getScheme() + "",
						isCachedOnDisk,
						copyParam.getImageUrl()
						));
		}
		
		//任务交给线程池处理
		taskExecutor.execute(task);
	}	
	
	
	
	
	
	/**
	 * Null-safe, unlike prepareDisplayTaskFor, whose caller checks for null first.
	 */
	void cancelDisplayTaskFor(Object obj) {
		if (obj != null) {
			synchronized (cacheKeysForViews) {
				cacheKeysForViews.remove(obj.hashCode());
			}
		}
	}

	void prepareDisplayTaskFor(Object obj, String memoryCacheKey) {
		synchronized (cacheKeysForViews) {
			cacheKeysForViews.put(obj.hashCode(), memoryCacheKey);
		}
	}
	
	/**
	 * Returns null when no key is bound to the object.
	 */
	String getLoadingUriForView(Object obj) {
		synchronized (cacheKeysForViews) {
			return cacheKeysForViews.get(obj.hashCode());
		}
	}
	
	void clearDisplayTasks() {
		synchronized (cacheKeysForViews) {
			cacheKeysForViews.clear();
		}
	}
	
	void pause(){
		paused.set(true);
	}
	
	/**
	 * The flag is cleared before notifyAll, so threads woken on pauseLock already see false.
	 */
	void resume(){
		paused.set(false);
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}
	
	void handleSlowNetwork(boolean handleSlowNetwork){
		slowNetwork.set(handleSlowNetwork);
	}
	
	/**
	 * Returns the live flag itself, not a snapshot.
	 */
	AtomicBoolean getPause() {
		return paused;
	}

	boolean isSlowNetwork(){
		return slowNetwork.get();
	}
	
	/**
	 * Equal keys get the same reentrant lock, which keeps two threads from loading the same file
	 * at once.
	 */
	ReentrantLock getLockForUri(String key) {
		return mLock.getLock(key);
	}
	
	BaseImageDownloader getDownloader(){
		return downloader;
	}
	
	public Object getPauseLock() {
		return pauseLock;
	}
	
	
	public void clearLock(){
		if(mLock != null){
			mLock.clear();
		}
	}
	
}
