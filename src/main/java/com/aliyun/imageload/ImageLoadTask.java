/*
 * Loads one image on a worker thread and hands the outcome to a listener, either directly or
 * through a Handler. run serializes work on a lock looked up by image URL, then tries the memory
 * cache, a bundled asset, local disk sources chosen by scheme, and finally an HTTP download
 * written into the disk cache; GIF loads yield a file path instead of a bitmap. The steps
 * communicate through the shared LoadResult, the backloadFrom source marker and the failure type
 * on the parameters. A failed decode or download may resubmit this same instance once, and between
 * steps the task re-checks whether its view still wants this image.
 */
package com.aliyun.imageload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.aliyun.imageload.cache.ImageCacheManager;
import com.aliyun.imageload.cache.disk.DiscCacheAware;
import com.aliyun.imageload.decode.ImageDecoder;
import com.aliyun.imageload.decode.ImageDecodingInfo;
import com.aliyun.imageload.download.BaseImageDownloader;
import com.aliyun.imageload.entity.BackLoadType;
import com.aliyun.imageload.entity.ControllerType;
import com.aliyun.imageload.entity.FailType;
import com.aliyun.imageload.entity.ImageLoadType;
import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.entity.LoadResult;
import com.aliyun.imageload.entity.ViewScaleType;
import com.aliyun.imageload.utils.ImageFileUtils;
import com.aliyun.imageload.utils.ImageIoUtils;
import com.aliyun.imageload.utils.LenBufferedInputStream;
import com.aliyun.imageload.utils.ThumbUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.HttpHostConnectException;

/**
 * 加载图片的Task Runnable
 */
public class ImageLoadTask implements Runnable {
	public static final String TAG = "ImageLoadTask";
	
	/** 设置图片地址，并且加载图片的一些参数 */
	public ImageLoadParam param;
	// 关联的View
	View mView;
	// 回调用的Handler
	Handler mHandler;

	// 加载图片结果回调接口
	public OnImageLoadListener onCacheLoadListener;

	// 加载控制方式
	ControllerType controllerType;
	// 内存缓存的Key
	public String memCacheKey;
	// 作为磁盘本地的http缓存文件名
	public String localHttpName;
	// 作为工作原始图磁盘本地缓存文件名
	public String localWorkName;
	// 同一图片地址的加载锁
	ReentrantLock loadFromUriLock;

	// 图片解码器
	ImageDecoder imageDecoder;

	// 加载图片的结果
	final LoadResult result;

	// 图片加载的重试次数
	private final static int MAX_RETRY = 1;
	/**
	 * Counts how often this instance has resubmitted itself; because the same object is
	 * rescheduled, the count survives across runs. The disk decode and download paths share it, so
	 * one resubmission from either uses up the budget of MAX_RETRY.
	 */
	private int retry = 0;
	
	// 图片来源：内存缓存、磁盘、工作磁盘缓存等
	public BackLoadType backloadFrom;
	// 是否从磁盘里面取标志
	boolean loadFromDisk = false;

	/**
	 * 构造函数
	 * @param param 图片读取的参数配置<br><br>
	 * @param view 需要加载图片的View对象<br><br>
	 * @param onCacheLoadListener 图片加载的回调的对象<br><br>
	 * @param controllerType 图片加载控制类型<br><br>
	 * @param memCacheKey 根据设置图片属性计算的对应缓存的Key<br><br>
	 * @param imageDecoder 加载图片的解码器<br>
	 */
	public ImageLoadTask(ImageLoadParam param, View view,
			OnImageLoadListener onCacheLoadListener,
			ControllerType controllerType, String memCacheKey,
			ImageDecoder imageDecoder) {
		// The callback Handler comes from the parameters and can be null; run then delivers
		// nothing unless the load is meant to finish on the loading thread itself.
		this.param = param;
		this.mHandler = param.getHandler();
		this.mView = view;
		this.onCacheLoadListener = onCacheLoadListener;
		this.controllerType = controllerType;
		this.memCacheKey = memCacheKey;
		// The lock is looked up by image URL through the worker; run holds it around every cache
		// and source step, and the memory cache is read only after acquiring it, so a task waiting
		// behind another on the same lock can hit the entry that one stored.
		this.loadFromUriLock = ImageLoadWorker.instance().getLockForUri(param.getImageUrl());
		this.imageDecoder = imageDecoder;
		// One LoadResult per task; it is not reset when the task reruns, and each step fills it
		// only when that step succeeds.
		this.result = new LoadResult();
	}

	/**
	 * 加载图片的入口方法
	 */
	@Override
	public void run() {
		if(ImageLoadConfig.PRINT_LOG){
			Log.d("ImageCache", String.format("run(): start... url:%s",param.getImageUrl()));
		}

		// 1. process pause
		if (waitIfPaused()) {
			// Ends without any callback when the pause wait was interrupted or the view has moved
			// on to another image.
			return;
		}

		// 2. check if the task was actual and interrupt
		if (checkTaskIsNotActual()) {
			return;
		}

		// GIF loads end with a file path in result.filePath rather than a decoded bitmap, and
		// never touch the memory cache.
		if (param.isGifLoad()) {// 3. Gif便捷加载方式 -----------------------------
			if (loadFromUriLock.isLocked() && ImageLoadConfig.PRINT_LOG) {
				Log.d("ImageCache", String.format("%s run(gif): isLocked, url:%s", TAG, param.getImageUrl()));
			}

			// 单url串行调用
			loadFromUriLock.lock();
			try {
				// tryLoadFromDisk
				if (loadFromDisk) {
					if(ImageLoadConfig.PRINT_LOG){
						Log.d("ImageCache", String.format("%s tryLoadFromDisk(gif) start... url:%s",TAG, param.getImageUrl()));
					}
					// loadFromDisk is never set in this class, so this lookup runs only if whoever
					// created the task turned it on.
					tryLoadFromDisk();// try load Gif from disk
				}

				// 确认任务是否还存在及是否被中断
				if (checkTaskIsNotActual() || checkTaskIsInterrupted()) {
					return;
				}

				// downloadImage
				if (TextUtils.isEmpty(result.filePath)) {
					if(ImageLoadConfig.PRINT_LOG){
						Log.d("ImageCache", String.format("%s run(gif): downloadImage start... url:%s",TAG, param.getImageUrl()));
					}
					// Unlike the bitmap path, no scheme check precedes this download.
					// downloadImage returns false only after resubmitting this task, so this run
					// stops and the rerun delivers the outcome; the finally block still releases
					// the lock first.
					if (!downloadImage()) {
						return; // retry, return false
					}
				}
			} catch (OutOfMemoryError e) {
				Log.e("ImageCache", String.format("%s run(gif): OutOfMemoryError, url:%s", TAG, param.getImageUrl()),e);
				// An OutOfMemoryError empties the memory cache to free space; the task still
				// continues to the delivery steps afterwards.
				ImageCacheManager.instance().clearMemCache();
			}catch(IOException ioe){
				Log.e("ImageCache", String.format("%s, run(gif): IOException, url:%s", TAG, param.getImageUrl()),ioe);
				// check if disk exist
				ImageCacheManager.instance().checkIfDiskExist(param, true);
			} catch (Exception ex) {
				Log.e("ImageCache", String.format("%s run(gif): Exception, url:%s", TAG, param.getImageUrl()),ex);
			} finally {
				// Released before the callback is scheduled, so other tasks waiting on the same
				// lock are not held up by delivery.
				loadFromUriLock.unlock();
			}

			// 确认任务是否还存在及是否被中断
			if (checkTaskIsNotActual() || checkTaskIsInterrupted()) {
				return;
			}

			// Reached only while the view still expects this image; the worker's display task for
			// that view is cancelled before the result is handed over.
			if (mView != null) {
				ImageLoadWorker.instance().cancelDisplayTaskFor(mView);
			}

			// BACKSTAGE tasks only fill the caches and never call back. With isLoadInUserThread
			// the callback runs right here on the loading thread; otherwise it is posted to the
			// Handler, and without a Handler nothing is delivered.
			if (ControllerType.BACKSTAGE != controllerType) {
				if (param.isLoadInUserThread()) {
					onLoadGif();
				} else if (mHandler != null) {
					mHandler.post(new Runnable() {
						public void run() {
							onLoadGif();
						}
					});
				} else {
					Log.w("ImageCache",String.format("%s run(gif): mHandler is null! - 1, url:%s",TAG, param.getImageUrl()));
				}
			}
		} else {// 4. 普通图片加载 --------------------
			// 串行通道
			if (loadFromUriLock.isLocked() && ImageLoadConfig.PRINT_LOG) Log.d("ImageCache","ImageLoadTask run(): isLocked:" + param.getImageUrl());

			// Normal loads take the same lock; every cache and source step below runs while
			// holding it.
			loadFromUriLock.lock();
			
			try {
				// tryLoadFromMemCache
				result.bitmap = ImageCacheManager.instance().getBitmapFromMemCache(memCacheKey);

				// A cached bitmap that has been recycled can no longer be drawn, so it is treated
				// as a miss.
				if (result.bitmap != null && !result.bitmap.isRecycled()) {
					Log.d("ImageCache", String.format("ImageLoadTask run(): mem cache exist! url:%s", param.getImageUrl()));
					backloadFrom = BackLoadType.from_mem;
					result.imageLoadType = ImageLoadType.memory;
				} else {
					// 如果bitmap已经被回收掉，需要清理掉内存中的
					if (result.bitmap != null) {
						// Drops the recycled entry so later lookups do not return it again, then
						// falls through to the other sources.
						ImageCacheManager.instance().removeBitmapFromMemCache(memCacheKey);
						result.bitmap = null;
					}

					// load asset cache
					if (param.isFromAsset()) {
						try {
							// The marker is set before the asset is opened; any failure to open or
							// decode is swallowed and leaves result.bitmap null, so the later
							// steps still run.
							backloadFrom = BackLoadType.from_asset_cache;
							InputStream is = ImageLoader.appContext.getResources().getAssets().open(param.assetName);
							try {
								// decodeStream returns null for data it cannot decode, which also
								// counts as a miss here.
								result.bitmap = BitmapFactory.decodeStream(is);
							} finally {
								is.close();
							}
						} catch (Exception e) {
							// skip
						}
					}

					// 确认任务是否还存在及是否被中断
					if (checkTaskIsNotActual() || checkTaskIsInterrupted()) {
						// Checked between steps because the view may have been given another image
						// while the previous step ran.
						if(ImageLoadConfig.PRINT_LOG) Log.d("ImageCache","ImageLoadTask run(): checkTaskIsNotActual(2), url:" + param.getImageUrl());
						return;
					} else {
						// tryLoadFromDisk
						if (result.bitmap == null && loadFromDisk) {
							if(ImageLoadConfig.PRINT_LOG) Log.d("ImageCache",String.format("%s tryLoadFromDisk(): start... url:%s", TAG, param.getImageUrl()));
							// tryLoadFromDisk returns false after resubmitting this task for a
							// failed decode, or when a listener's view has been collected; in both
							// cases this run ends without any callback.
							if (!tryLoadFromDisk()) {
								Log.e("ImageCache",String.format("%s tryLoadFromDisk(): retrying, so return false! url:%s", TAG, param.getImageUrl()));
								return; // retry, return false
							}
						}

						// 确认任务是否还存在及是否被中断
						if (checkTaskIsNotActual() || checkTaskIsInterrupted()) {
							return;
						} else {
							// downloadImage
							if (result.bitmap == null && param.scheme == ImageScheme.HTTP) {
								// Only the HTTP scheme downloads; for other schemes a bitmap not
								// found by the earlier steps stays null.
								if (ImageLoadConfig.PRINT_LOG) {
									Log.d("ImageCache",String.format("%s downloadImage(): start... url:%s", TAG, param.getImageUrl()));
								}
								
								// A false return means the task was just resubmitted for its one
								// retry.
								if (!downloadImage()) {
									Log.e("ImageCache",String.format("%s downloadImage(): retrying, so return false! url:%s", TAG, param.getImageUrl()));
									return; // retry, return false
								}
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				Log.e("ImageCache", String.format("%s run(): OutOfMemoryError, url:%s", TAG, param.getImageUrl()),e);
				// As in the GIF branch, the error is absorbed; result.bitmap keeps whatever the
				// interrupted step left in it, and the outcome is still delivered below.
				ImageCacheManager.instance().clearMemCache();
			}catch(IOException ex){
				Log.e("ImageCache", String.format("%s, run(): IOException, url:%s", TAG, param.getImageUrl()),ex);
				// check if disk exist
				ImageCacheManager.instance().checkIfDiskExist(param, true);
			} catch (Exception ex) {
				Log.e("ImageCache", String.format("%s, run(): Exception, url:%s", TAG, param.getImageUrl()),ex);
			} finally {
				// Unlocked before the bitmap is processed and cached, so that work runs outside
				// the lock.
				loadFromUriLock.unlock();
			}

			if (result.bitmap != null) {
				if (ImageLoadConfig.PRINT_LOG) {
					Log.d("ImageCache",String.format("ImageLoadTask run(): load bitmap sucess! backloadFrom:"+ backloadFrom + ", url:%s", param.getImageUrl()));
				}

				// Freshly decoded bitmaps go through the listener's processBitmap and, when
				// enabled, the processed result is written to the work disk cache. Bitmaps from
				// the asset cache or the work disk skip this, since the work disk already holds
				// processed output; a memory hit lands in default and is also left alone.
				switch(backloadFrom){
				case from_http_disk:// download from http
				case from_network:// download from network
				case from_file:// 
				case from_assets:// 
				case from_drawable:
				case from_content:
					// The return value replaces the bitmap, so whatever processBitmap returns is
					// what gets cached and delivered.
					result.bitmap = onCacheLoadListener.processBitmap(mView, result.bitmap, param);
					// is work disk cache?
					if(param.isWorkDiskCache()){
						ImageCacheManager.instance().addBitmapToWorkDiskCache(this, result.bitmap);
					}
					break;
				case from_asset_cache:// load asset image
				case from_work_disk:
					break;
				default:
					break;
				}
				
				// put bitmap in memory cache (a bitmap taken from memory is already there)
				if (backloadFrom != BackLoadType.from_mem && ImageLoadConfig.IS_MEM_CACHE && param.isMemCache()) {
					// Requires both the global IS_MEM_CACHE switch and the per-request memory
					// cache flag.
					ImageCacheManager.instance().addBitmapToMemoryCache(memCacheKey, result.bitmap);
				}
			} else {
				// A null bitmap still continues to the callback below, where it is reported as a
				// failure.
				Log.w("ImageCache",String.format("ImageLoadTask run(): load bitmap fail! url:%s", param.getImageUrl()));
			}

			// 确认任务是否还存在及是否被中断
			if (checkTaskIsNotActual() || checkTaskIsInterrupted()) {
				return;
			}

			if (mView != null) {
				ImageLoadWorker.instance().cancelDisplayTaskFor(mView);
			}

			// Same delivery rule as for GIFs; onLoadNormal then picks the callback by controller
			// type.
			if (ControllerType.BACKSTAGE != controllerType) {
				if (param.isLoadInUserThread()) {
					onLoadNormal();
				} else if (mHandler != null) {
					mHandler.post(new Runnable() {
						public void run() {
							onLoadNormal();
						}
					});
				} else {
					Log.w("ImageCache",String.format("ImageLoadTask run(): mHandler is null! - 2, url:%s", param.getImageUrl()));
				}
			}
		}
	}

	/** 尝试从磁盘里面加载图片 */
	private boolean tryLoadFromDisk() throws IOException {
		// Stays true in every branch below; false is returned only for a collected listener view
		// or after a failed decode that resubmitted the task.
		boolean relt = true;

		// 1. check if disk exist
		ImageCacheManager.instance().checkIfDiskExist(param, false);
		
		// 2. get view scaling type
		ViewScaleType viewScaleType = getViewScaleType();

		// 3. if mView was collected by GC, do not need to loading
		if (viewScaleType != null) {
			// 4. try load Gif from disk
			if (param.isGifLoad()) {
				// GIFs are not decoded here; only a file path is recorded.
				tryLoadFromDisk_loadDiskGif();
			} else {
				// 5. 获取scheme类型
				DecodeResult relt_ = null;
				// For HTTP, DRAWABLE, ASSETS and CONTENT the work disk cache of processed bitmaps
				// is tried first when enabled; FILE first checks that the file exists. A break
				// inside the braced case blocks leaves the whole switch.
				switch (param.scheme) {
				case HTTP: {// 加载URL中包含“http”
					// .1 进入源图缓存区
					if (param.isWorkDiskCache()) {
						// A hit here skips the HTTP disk cache; a miss falls through to it.
						if (tryLoadFromDisk_loadFromWorkDisk()) {
							backloadFrom = BackLoadType.from_work_disk;
							break;
						}
					}
					// .2 http资源，从缓存区加载
					tryLoadFromDisk_loadFromHttpDisk(viewScaleType);
				}
					break;
				case FILE: {// 加载URL中包含“file://”前缀的，这种需要读取文件的MIME类型区别对待
					// .1 判断文件是否存在，对应的媒体文件，不存在！！
					java.io.File f = new java.io.File(param.getImageUrl());
					// The image URL string is used directly as a filesystem path; a missing file
					// records file_not_exist but still returns true, so run continues with a null
					// bitmap and reports failure.
					if (!f.exists()) {
						// file is not exist.
						param.failtype = FailType.file_not_exist;
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): file is fucking not exist!! url:%s", param.getImageUrl()));
						break;
					}

					// .2 进入源图缓存区
					if (param.isWorkDiskCache()) {
						if (tryLoadFromDisk_loadFromWorkDisk()) {
							backloadFrom = BackLoadType.from_work_disk;
							break;
						}
					}

					// 3 获取文件地址
					String path = param.getImageUrl();

					// 4 获取最后的“/”后的路径即文件名
					int pos = param.getImageUrl().lastIndexOf("/");
					// The file name is the text after the last slash, e.g. "/sdcard/pics/a.jpg"
					// gives "a.jpg"; with no slash, lastIndexOf yields -1 and substring(0) keeps
					// the whole string.
					String desc = path.substring(pos + 1);

					// 5 获取该文件的MIME类型
					String mimeType = null;
					// A MIME type given in the parameters takes precedence over one guessed from
					// the file name.
					if (!TextUtils.isEmpty(param.getMimeType())) {
						mimeType = param.getMimeType();
					} else {
						mimeType = ImageFileUtils.getMIMEType(desc);
					}
					Log.d("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): mimeType:%s, url:%s",mimeType, param.getImageUrl()));

					// 6 image file---- image/*
					if (mimeType.startsWith("image")) {
						// Decoded with retry enabled; when the decode fails and the task was
						// resubmitted, false is returned so run stops and the rerun takes over.
						// Once the single retry is spent, the failure reaches break with a null
						// bitmap.
						relt_ = _readyToDecodeBitmapFromDisk(f.getAbsolutePath(), viewScaleType, ImageScheme.FILE, true);
						if (relt_.isSuccess) {
							backloadFrom = BackLoadType.from_file;
						} else {
							if (relt_.isTry) {
								Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): mimeType:image, _readyToDecodeBitmapFromDisk fail! retry, url:%s",param.getImageUrl()));
								return false;
							}
							Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): mimeType:image, _readyToDecodeBitmapFromDisk retry %d times fail! url:%s",MAX_RETRY, param.getImageUrl()));
						}
						break;
					}
					// 7 video / mobile----video/*
					if (mimeType.startsWith("video")) {
						// 7.2 创建一个缩略图像ThumbnailImage
						Bitmap bitmap = ThumbUtils.createVideoThumbnail(path, param.getImageSize().width, param.getImageSize().height);
						// Video and audio files yield a thumbnail at the requested image size
						// instead of a decoded image, and a failed thumbnail is not retried.
						if (bitmap != null) {
							backloadFrom = BackLoadType.from_file;
							result.bitmap = bitmap;
							result.imageLoadType = ImageLoadType.disk;
						} else {
							Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): mimeType:video, ThumbUtils.createVideoThumbnail fail! url:%s",param.getImageUrl()));
						}
						break;
					}
					// 8 mp3---audio/*
					if (mimeType.startsWith("audio")) {
						Bitmap bitmap = ThumbUtils.createAudioThumbnail(path, param.getImageSize().width, param.getImageSize().height);
						if (bitmap != null) {
							backloadFrom = BackLoadType.from_file;
							result.bitmap = bitmap;
							result.imageLoadType = ImageLoadType.disk;
						} else {
							Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): mimeType:audio, ThumbUtils.createAudioThumbnail fail! url:%s",param.getImageUrl()));
						}
						break;
					}
					// 9 没有该类型图片
					param.failtype = FailType.filetype;
					// Any other MIME type records filetype as the failure and leaves the bitmap
					// null.
					Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(FILE): mimeType fail! 文件格式不支持! url:%s",param.getImageUrl()));
				}
					break;
				case DRAWABLE: {// 
					// .1 进入源图缓存区
					if(param.isWorkDiskCache()){
						if (tryLoadFromDisk_loadFromWorkDisk()) {
							backloadFrom = BackLoadType.from_work_disk;
							break;
						}
						
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(DRAWABLE): tryLoadFromDisk_loadFromWorkDisk fail! url:%s",param.getImageUrl()));
					}
					
					// .2 
					relt_ = _readyToDecodeBitmapFromDisk(param.getImageUrl(), viewScaleType, ImageScheme.DRAWABLE, true);
					// After a work disk miss the resource reference itself goes to the decoder
					// with the DRAWABLE scheme and retry enabled.
					if (relt_.isSuccess) {
						backloadFrom = BackLoadType.from_drawable;
					} else {
						if (relt_.isTry) {
							Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(DRAWABLE): _readyToDecodeBitmapFromDisk fail! retry, url:%s",param.getImageUrl()));
							return false;
						}
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(DRAWABLE): _readyToDecodeBitmapFromDisk retry 3 times faile! url:%s",param.getImageUrl()));
					}
				}
					break;
				case ASSETS: {// 
					// .1 进入源图缓存区
					if(param.isWorkDiskCache()){
						if (tryLoadFromDisk_loadFromWorkDisk()) {
							backloadFrom = BackLoadType.from_work_disk;
							break;
						}
						
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(ASSETS): tryLoadFromDisk_loadFromWorkDisk fail! url:%s",param.getImageUrl()));
					}
					
					// .2 
					relt_ = _readyToDecodeBitmapFromDisk(param.getImageUrl(), viewScaleType, ImageScheme.ASSETS, true);
					if (relt_.isSuccess) {
						backloadFrom = BackLoadType.from_assets;
					} else {
						if (relt_.isTry) {
							Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(ASSETS): _readyToDecodeBitmapFromDisk fail! retry, url:%s",param.getImageUrl()));
							return false;
						}
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(ASSETS): _readyToDecodeBitmapFromDisk retry %d times fail! url:%s",MAX_RETRY, param.getImageUrl()));
					}
				}
					break;
				case CONTENT: {// 
					// .1 进入源图缓存区
					if(param.isWorkDiskCache()){
						if (tryLoadFromDisk_loadFromWorkDisk()) {
							backloadFrom = BackLoadType.from_work_disk;
							break;
						}
						
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(CONTENT): tryLoadFromDisk_loadFromWorkDisk fail! url:%s",param.getImageUrl()));
					}
					
					// .2 
					relt_ = _readyToDecodeBitmapFromDisk(param.getImageUrl(), viewScaleType, ImageScheme.CONTENT, true);
					// Same pattern as DRAWABLE and ASSETS, passing CONTENT as the scheme.
					if (relt_.isSuccess) {
						backloadFrom = BackLoadType.from_content;
					} else {
						if (relt_.isTry) {
							Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(CONTENT): _readyToDecodeBitmapFromDisk fail! retry, url:%s",param.getImageUrl()));
							return false;
						}
						Log.w("ImageCache",String.format("ImageLoadTask tryLoadFromDisk(CONTENT): _readyToDecodeBitmapFromDisk retry 3 times fail! url:%s",param.getImageUrl()));
					}
				}
					break;
				default:
					break;
				}
			}
		} else {
			// A null scale type means a listener's view was collected, so nothing is loaded; run
			// treats false as a reason to stop without a callback.
			return false;
		}
		return relt;
	}

	/**
	 * 从磁盘获取HTTP/HTTPS对应文件，并加载为Bitmap
	 */
	private void tryLoadFromDisk_loadFromHttpDisk(ViewScaleType viewScaleType) throws IOException {
		if (ImageLoadConfig.PRINT_LOG) {
			Log.d("ImageCache",String.format("%s tryLoadFromDisk_loadFromHttpDisk(): url:%s", TAG, param.getImageUrl()));
		}

		DiscCacheAware discache;
		// A custom HTTP disk cache location on the parameters replaces the shared local HTTP
		// cache; downloadImage and the GIF lookup choose the cache the same way, so all three
		// agree on where a URL's file lives.
		if (param.getCustomHttpDiskCacheFile() != null) {// 是否有自定义Http的磁盘缓存路径
			discache = ImageCacheManager.instance().getCustomHttpDiskCache(param);
		} else {
			discache = ImageCacheManager.instance().getLocalHttpCache();
		}
		
		File f = null;
		// Access to the disk cache object is synchronized on it because other tasks may reach the
		// same cache object at the same time.
		synchronized (discache) {
			f = discache.get(localHttpName);// get data from cache
		}

		// The cache returns a File for localHttpName that may not exist yet, so existence is
		// checked here; a decode failure deletes the file so the following download can write it
		// anew.
		if (f.exists()) {
			// needRetry is false: a bad cached file is not retried, and run falls back to
			// downloading since the bitmap is still null.
			DecodeResult relt = _readyToDecodeBitmapFromDisk(f.getAbsolutePath(), viewScaleType, ImageScheme.FILE, false);
			if (relt.isSuccess) {
				backloadFrom = BackLoadType.from_http_disk;
			} else {
				// 解码失败，删除该缓存文件
				f.delete();// remove cache

				Log.w("ImageCache",String.format("%s tryLoadFromDisk_loadFromHttpDisk(): _readyToDecodeBitmapFromDisk fail! url:%s", TAG, param.getImageUrl()));
			}
		} else {
			Log.w("ImageCache",String.format("%s tryLoadFromDisk_loadFromHttpDisk(): f is fucking not exist!! url:%s", TAG, param.getImageUrl()));
		}
	}

	/** 解码本地图片；解码失败且需要重试时，重新调度当前任务 */
	private DecodeResult _readyToDecodeBitmapFromDisk( String localUrl, ViewScaleType viewScaleType, ImageScheme scheme, boolean needRetry) throws IOException {
		if(ImageLoadConfig.PRINT_LOG){
			Log.d("ImageCache", String.format("%s _readyToDecodeBitmapFromDisk(): ImageScheme:%s, url:%s, needRetry:%b", TAG, scheme, param.getImageUrl(), needRetry));
		}

		// On success the bitmap and the disk load type go straight into the task's result;
		// DecodeResult only tells the caller what happened.
		Bitmap decodebitmap = decodeImage(localUrl, viewScaleType, scheme);
		DecodeResult relt = new DecodeResult();

		if (decodebitmap != null) {
			result.bitmap = decodebitmap;
			result.imageLoadType = ImageLoadType.disk;
			relt.isSuccess = true;
		} else {
			Log.w("ImageCache",String.format("%s _readyToDecodeBitmapFromDisk(): decodebitmap is null! ImageScheme:%s, url:%s, needRetry:%b, this.retry:%d", TAG, scheme, param.getImageUrl(), needRetry, this.retry));
			// Retry example: on the first failed decode retry is 0, so it becomes 1, the task is
			// resubmitted and isTry tells the caller to stop; on the rerun a second failure finds
			// retry equal to MAX_RETRY and returns with both flags false. A task that is no longer
			// actual is never resubmitted.
			if (needRetry) {
				if (checkTaskIsNotActual()) {
					relt.isTry = false;
				}else{
					if (this.retry < MAX_RETRY) {
						this.retry++;
						ImageLoadWorker.instance().scaduleTask(this);
						relt.isTry = true;
					}
				}
			}
		}

		return relt;
	}
	
	/** 从源图缓存区读取图片 */
	private boolean tryLoadFromDisk_loadFromWorkDisk() {
		// Returns true only when the cached file exists and decodes; a file that exists but cannot
		// be decoded is deleted so it is not tried again.
		boolean relt = true;
		
		DiscCacheAware discache;
		if (param.getCustomWorkDiskCacheFile() != null) {// 是否有自定义工作磁盘缓存路径
			discache = ImageCacheManager.instance().getCustomWorkDiskCache(param);
		} else {
			discache = ImageCacheManager.instance().getLocalWorkCache();
		}
		
		File f = null;
		synchronized (discache) {
			f = discache.get(localWorkName);
		}
		
		// work disk cache is exist
		if(f.exists()){
			if(ImageLoadConfig.PRINT_LOG){
				Log.d("ImageCache", String.format("%s tryLoadFromDisk_loadFromWorkDisk() url:%s", TAG, param.getImageUrl()));
			}
			// Decoded with BitmapFactory as stored, without the scaling decoder, because run
			// writes this cache only with bitmaps already passed through processBitmap.
			Bitmap bb = BitmapFactory.decodeFile(f.getAbsolutePath());
			if(bb != null){
				result.bitmap = bb;
				result.imageLoadType = ImageLoadType.work_disk;
			}else{
				relt = false;
				f.delete();
				Log.w("ImageCache", String.format("%s tryLoadFromDisk_loadFromWorkDisk() decode bitmap is null! url:%s",TAG, param.getImageUrl()));
			}
		}else{
			relt = false;
		}

		return relt;
	}
	
	/**
	 * 从磁盘读取Gif数据
	 */
	private void tryLoadFromDisk_loadDiskGif() {
		if(ImageLoadConfig.PRINT_LOG){
			Log.d("ImageCache", String.format("%s tryLoadFromDisk_loadDiskGif(): user_scheme:"+ param.scheme+ ", url:%s", TAG, param.getImageUrl()));
		}
		
		// Only HTTP and FILE resolve a path; other schemes leave filePath empty, which makes run
		// call downloadImage.
		switch (param.scheme) {
		case HTTP: {
			DiscCacheAware discache;
			if (param.getCustomHttpDiskCacheFile() != null) {// 是否有自定义Http的磁盘缓存路径
				discache = ImageCacheManager.instance().getCustomHttpDiskCache(param);
			} else {
				discache = ImageCacheManager.instance().getLocalHttpCache();
			}
			
			File gifFile = null;
			synchronized (discache) {
				// get data from cache
				gifFile = discache.get(localHttpName);
			}
			
			// File.length() is 0 both for a missing file and for an empty one, so this one test
			// covers both.
			if(gifFile.length() > 0){
				backloadFrom = BackLoadType.from_http_disk;
				result.filePath = gifFile.getAbsolutePath();
				result.imageLoadType = ImageLoadType.disk;
			}else{
				Log.w("ImageCache", String.format("%s tryLoadFromDisk_loadDiskGif(): gifFile.length() <= 0, url:%s", TAG, param.getImageUrl()));
			}
			break;
		}
		case FILE: {// file
			backloadFrom = BackLoadType.from_file;
			// The URL is taken as the file path without checking that the file exists.
			result.filePath = param.getImageUrl();
			result.imageLoadType = ImageLoadType.disk;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 从资源获取到图片，同时将图片写入磁盘
	 */
	private boolean downloadImage() throws Exception {
		// Returns false only when it has just resubmitted this task; every other outcome,
		// including caught errors, returns true so run continues and delivers the result.
		boolean relt = true;
		
		ViewScaleType viewScaleType = getViewScaleType();
		// Unlike tryLoadFromDisk, a collected view does not stop a download: the image is still
		// fetched and decoded as FIT_INSIDE.
		if(viewScaleType == null){
			viewScaleType = ViewScaleType.FIT_INSIDE;
		}
	
		// 检查磁盘是否存在
		ImageCacheManager.instance().checkIfDiskExist(param,true);
		
		FileOutputStream fos = null;
		try{
			File file;
			DiscCacheAware discache;
			if (param.getCustomHttpDiskCacheFile() != null) {// 是否有自定义Http的磁盘缓存路径
				discache = ImageCacheManager.instance().getCustomHttpDiskCache(param);
			} else {
				discache = ImageCacheManager.instance().getLocalHttpCache();
			}
			
			synchronized (discache) {
				// get cache file
				file = discache.get(localHttpName);
			}
			// The cache hands back a File that may not exist yet; it is created before being
			// opened for writing.
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// Opening a FileOutputStream this way truncates any earlier content of the file.
			fos = new FileOutputStream(file);
			// downloadUrlToStream closes its buffered wrapper, which flushes and closes fos, so
			// the file is complete before it is registered and decoded below.
			if (downloadUrlToStream(fos)) {
				synchronized (discache) {
					// Registered under the image URL, while lookups in this class use
					// localHttpName.
					discache.put(param.getImageUrl(), file);
				}
				
				backloadFrom = BackLoadType.from_network;
				result.imageLoadType = ImageLoadType.network;
				
				// GIFs stop after the download with only the file path set.
				if(param.isGifLoad()){
					result.filePath = file.getAbsolutePath();
					result.imageLoadType = ImageLoadType.network;
					return relt;
				}
				
				// Decoded from the file just written, using the FILE scheme; a decode failure
				// deletes the file and, while the task is still actual and the retry is unused,
				// resubmits it.
				Bitmap bmp = decodeImage(file.getAbsolutePath(), viewScaleType, ImageScheme.FILE);
				if(bmp != null){
					result.bitmap = bmp;
				}else{
					file.delete();
					Log.w("ImageCache","ImageLoadTask -- downloadImage -- decodeImage -- failed=network!"+ param.getImageUrl()+", retry:"+retry);
					
					// can retry?
					if (!checkTaskIsNotActual()) {
						if(this.retry < MAX_RETRY){
							this.retry ++;
							ImageLoadWorker.instance().scaduleTask(this);
							relt = false;
						}
					}
				}
			} else {
				// A failed transfer also deletes the partly written file, then follows the same
				// one-retry rule.
				file.delete();
				Log.w("ImageCache","ImageLoadTask -- downloadUrlToStream fail!"+ param.getImageUrl()+", retry:"+retry);
				
				// can retry?
				if (!checkTaskIsNotActual()) {
					if(this.retry < MAX_RETRY){
						this.retry ++;
						ImageLoadWorker.instance().scaduleTask(this);
						relt = false;
					}
				}
			}
		}catch(OutOfMemoryError e){
			Log.e("ImageCache","ImageLoadTask -- downloadImage exception-- OutOfMemoryError, url:"+param.getImageUrl());
			e.printStackTrace();
			
			ImageCacheManager.instance().clearMemCache();
		}catch(IOException ioe){
			// A permission-denied message leads the cache manager to set up the disk cache
			// directory again for these parameters; other IO errors are only logged.
			if (ioe.getMessage() != null && ioe.getMessage().contains("open failed: EACCES (Permission denied)")) {// 访问权限问题
				Log.e("ImageCache", String.format("%s downloadImage(): IOException! open failed: EACCES (Permission denied), url:%s", TAG, param.getImageUrl()),ioe);
				ImageCacheManager.instance().reinitDiskCacheDir(param);
			}else{
				Log.e("ImageCache", String.format("%s downloadImage(): IOException! url:%s", TAG, param.getImageUrl()),ioe);
			}
		}catch(Exception e){
			Log.e("ImageCache", String.format("%s downloadImage(): Exception! url:%s", TAG, param.getImageUrl()),e);
		}finally{
			// Closing fos again after downloadUrlToStream already closed it has no effect for a
			// FileOutputStream.
			if(fos != null){
				try{
					fos.close();
				}catch(Exception e){
				}
			}
		}
		
		return relt;
	}
	
	/**
	 * 从文件IO中解码图像
	 */
	private Bitmap decodeImage(String filePath,ViewScaleType viewScaleType,ImageScheme scheme) throws IOException{
		// Everything the decoder receives comes through this one object: cache key, path, scale
		// type, scheme, parameters and the worker's downloader.
		ImageDecodingInfo decodingInfo = new ImageDecodingInfo(memCacheKey, filePath, viewScaleType, getDownloader(), param, scheme);
		// The local named result shadows the task's result field, which this method leaves
		// untouched.
		Bitmap result = imageDecoder.decode(decodingInfo);
		// 记录文件错误
		if(result == null){
			// A null decode records decode_error on the parameters, where it stays unless a later
			// step overwrites it.
			param.failtype = FailType.decode_error;
		}
		
		return result;
	}

	private boolean downloadUrlToStream(OutputStream outputStream) {
		ImageIoUtils.disableConnectionReuseIfNecessary();
		if(ImageLoadConfig.PRINT_LOG){
			Log.d("ImageCache", "ImageLoadTask -- downloadUrlToStream -- url:"+param.getImageUrl());
		}
		
		BufferedOutputStream bos = null;
		LenBufferedInputStream inputStream = null;
		boolean flag = false;
		try {
			// The downloader's stream is cast to LenBufferedInputStream to read the content length
			// used as the copy total; a null stream counts as a network failure.
			inputStream = (LenBufferedInputStream) getDownloader().getStream(param.getImageUrl(), ImageScheme.HTTP);
			if(null==inputStream){
				param.failtype = FailType.network;
				flag = false;
				return flag;
			}
			
			// The copy runs through a 32768-byte buffer, and copyStream's boolean becomes this
			// method's result.
			bos = new BufferedOutputStream(outputStream,32768);
			// mCopyListener is told of each copied chunk and returns false once the task is no
			// longer actual.
			flag = ImageIoUtils.copyStream(inputStream, bos,mCopyListener,32768,inputStream.getContentLength());
		}catch(InterruptedIOException e){
			// The catch order matters: InterruptedIOException and SocketException are
			// IOExceptions, and HttpHostConnectException is a SocketException, so each narrower
			// handler must precede the broader one. Each of them marks a network failure and
			// returns false.
			Log.e("ImageCache","ImageLoadTask -- downloadUrlToStream (1)InterruptedIOException.\n(2)imageurl:"+param.getImageUrl(), e);
			param.failtype = FailType.network;
			return flag;
		}catch(HttpHostConnectException connEx){
			Log.e("ImageCache","ImageLoadTask -- downloadUrlToStream (1)HttpHostConnectException.\n(2)imageurl:"+param.getImageUrl(), connEx);
			param.failtype = FailType.network;
			return flag;
		}catch(SocketException SockEx){
			Log.e("ImageCache","ImageLoadTask -- downloadUrlToStream (1)SocketException.\n(2)imageurl:"+param.getImageUrl(), SockEx);
			param.failtype = FailType.network;
			return flag;
		}catch(IOException ioEx){
			param.failtype = FailType.network;
			Log.e("ImageCache","ImageLoadTask -- downloadUrlToStream (1)IOException.\n(2)imageurl:"+param.getImageUrl(), ioEx);
		}finally{
			// Closing bos flushes its buffer into the caller's stream and closes that stream too.
			if(bos != null){try{bos.close();}catch(Exception e){}	}
			if(inputStream != null){try{inputStream.close();}catch(Exception e){}}
		}
		
		return flag;
	}
	
	/**
	 * Called by ImageIoUtils.copyStream during a download; it reports false once the task is no
	 * longer actual, otherwise it may post a progress update and reports true.
	 */
	ImageIoUtils.CopyListener mCopyListener = new ImageIoUtils.CopyListener() {
		
		@Override
		public boolean onBytesCopied(int current, int total) {
			if (checkTaskIsNotActual()) {
				return false;
            }
			
			// Progress needs a progress listener, a known total above zero, Handler delivery and a
			// Handler present; with isLoadInUserThread no progress is reported at all.
			final boolean progressNeedUpdate = param.progressListener != null && total > 0 && !param.isLoadInUserThread() && mHandler != null;
	        if (progressNeedUpdate) {
	        	mHandler.post(new Runnable() {
					@Override
					public void run() {
						param.progressListener.onProgressUpdate(mView, current, total,param);
					}
				});
	        }
			return true;
		}
	};

	/**
	 * Gif方式加载图片
	 */
	public void onLoadGif() {
		// An empty filePath means neither the disk lookup nor the download produced a file, so the
		// failure callback runs.
		if (!TextUtils.isEmpty(result.filePath)) {
			// to show
			if(backloadFrom == BackLoadType.from_http_disk){
				if(ImageLoadConfig.PRINT_LOG){
					Log.d("ImageCache","ImageLoadTask -- onLoadGif -- success -- from_disk, url:"+param.getImageUrl()+", test imageLoadType:"+result.imageLoadType);
				}
			}else if(backloadFrom == BackLoadType.from_network){
				if(ImageLoadConfig.PRINT_LOG){
					Log.d("ImageCache","ImageLoadTask -- onLoadGif -- success -- from_network, url:"+param.getImageUrl());
				}
			}
			
			onCacheLoadListener.onLoadComplete(mView, result, param);
		} else {
			Log.w("ImageCache","ImageLoadTask -- onLoadGif -- from_fail, url:"+param.getImageUrl());
			onCacheLoadListener.onLoadFail(mView, param);
		}

		// The listener reference is dropped once a callback has been made, so this task no longer
		// keeps it reachable.
		onCacheLoadListener = null;
	}

	/**
	 * 图片加载的回调接口实现
	 */
	public void onLoadNormal() {
		if(result.bitmap != null){
			if (ImageLoadConfig.PRINT_LOG) {
				Log.d("ImageCache","ImageLoadTask -onLoadNormal --ok type: " + backloadFrom + ", "+ param.getImageUrl());
			}
			
			// Sets imageLoadType from the source marker, overriding what earlier steps wrote; for
			// example a bitmap from the HTTP disk cache or any local source is reported as disk,
			// one from a download as network.
			switch(backloadFrom){
			case from_mem:// load from memory
				// to show
				result.imageLoadType = ImageLoadType.memory;
				break;
			case from_work_disk:
				result.imageLoadType = ImageLoadType.work_disk;
				break;
			case from_network:
				result.imageLoadType = ImageLoadType.network;
				break;
			case from_http_disk:
			case from_file:// load from file://....
			case from_drawable:// load from drawable
			case from_assets:
			case from_asset_cache:
			case from_content:
				// to show
				result.imageLoadType = ImageLoadType.disk;
				break;
			}
		} else {
			Log.w("ImageCache","ImageLoadTask -onLoadNormal- from_fail:" + param.getImageUrl());
		}

		// VIEW results go to the view held by the task, skipped when it is null; LINSTNER results
		// go to the listener's own view. BACKSTAGE has no case, so nothing is called.
		switch (controllerType) {
		case VIEW:
			if(mView == null) break;
			
			if (result.bitmap != null) {
				onCacheLoadListener.onLoadComplete(mView, result, param);
			} else {
				onCacheLoadListener.onLoadFail(mView, param);
			}
			break;
		case LINSTNER: // ImageDownloadInfo
			// A collected view ends delivery without a callback; this return also skips clearing
			// onCacheLoadListener.
			if (onCacheLoadListener.getViewRef() != null && onCacheLoadListener.getViewRef().get() == null) { // view已经被回收了，直接返回
				if (ImageLoadConfig.PRINT_LOG) {
					Log.w("ImageCache","ImageLoadTask -onLoadNormal- LINSTNER -- view collected, not need回调. url:" + param.getImageUrl());
				}
				return;
			}

			// When the listener has no view reference at all, delivery still happens with whatever
			// getView returns.
			View lView = onCacheLoadListener.getView();
			if (result.bitmap != null) {
				onCacheLoadListener.onLoadComplete(lView, result, param);
			} else {
				onCacheLoadListener.onLoadFail(lView, param);
			}
			break;
		}

		onCacheLoadListener = null;
	}

	private BaseImageDownloader getDownloader() {
		return ImageLoadWorker.instance().getDownloader();
	}

	/**
	 * Get view scale type for scaling bitmap through {@link ImageDecoder}. If
	 * view is null and load is in listener mode, then null will return.
	 */
	private ViewScaleType getViewScaleType() {
		// Defaults to FIT_INSIDE, which BACKSTAGE and a listener without a view reference keep;
		// only a listener whose view has been collected yields null.
		ViewScaleType viewScaleType = ViewScaleType.FIT_INSIDE;
		switch (controllerType) {
			case VIEW :
				viewScaleType = ViewScaleType.fromImageView(mView);
				break;
			case LINSTNER :
				if (onCacheLoadListener.getViewRef() != null) {
					View view = onCacheLoadListener.getViewRef().get();
					if (view == null) {
						viewScaleType = null;
					} else {
						viewScaleType = ViewScaleType.fromImageView(view);
					}
				} 
				break;
		}

		return viewScaleType;
	}

	/**
	 * Returns <b>true</b> if image loading task should not execute any further
	 * command.
	 */
	public boolean waitIfPaused() {
		ImageLoadWorker worker = ImageLoadWorker.instance();
		AtomicBoolean pause = worker.getPause();
		// While the worker is paused, the thread blocks on the pause lock until it is resumed. An
		// interrupt while waiting ends the task.
		if (pause.get()) {
			synchronized (worker.getPauseLock()) {
				try {
					// The flag is re-tested in a loop because a wake-up does not by itself mean
					// the pause has ended.
					while (pause.get()) {
						worker.getPauseLock().wait();
					}
				} catch (InterruptedException e) {
					Log.e("ImageCache","ImageLoadTask -- waitIfPaused -- e:", e);
					return true;
				}
			}
		}

		// Even when no pause happened, the task is dropped if its view has moved on.
		return checkTaskIsNotActual();
	}

	private boolean checkTaskIsNotActual() {
		boolean isNotActual = false;
		// VIEW: stale when the view is null or now bound to another key. LINSTNER: stale only when
		// the listener has a view reference and that view is collected or rebound; without a
		// reference the task stays actual. BACKSTAGE tasks never become stale.
		switch(controllerType){
		case VIEW:
			if(mView != null && !checkImageViewReused(mView))
				break;
			
			isNotActual = true;
			
			if(ImageLoadConfig.PRINT_LOG){
				Log.d("ImageCache","ImageLoadTask checkTaskIsNotActual(): IMAGEVIEW -- true! url:"+param.getImageUrl()+", imageView:"+mView);
			}
			break;
		case LINSTNER:
			if (onCacheLoadListener.getViewRef() != null) {
				View view = onCacheLoadListener.getViewRef().get();
				if (view != null && !checkImageViewReused(view))
					break;
				
				isNotActual = true;
				
				if (ImageLoadConfig.PRINT_LOG) {
					Log.d("ImageCache",	"ImageLoadTask checkTaskIsNotActual(): LINSTNER -- true! url:"+ param.getImageUrl());
				}
			}
			break;
		case BACKSTAGE:
			isNotActual = false;
			break;
		}

		return isNotActual;
	}
	
	/**
	 * Checks image(s) URI that are currently loading into specified Iamge View
	 */
	private boolean checkImageViewReused(View imageView) {
		String currentCacheKey = ImageLoadWorker.instance().getLoadingUriForView(imageView); 

		// The worker's current key for the view is compared with this task's memCacheKey; if the
		// view was later given a load with key B while this task carries key A, or the worker
		// holds no key, the task is stale. memCacheKey must not be null.
		boolean imageViewWasReused = !memCacheKey.equals(currentCacheKey);
		if (imageViewWasReused) {
			if(ImageLoadConfig.PRINT_LOG){
				Log.w("ImageCache", "ImageLoadTask - checkImageViewReused: checkImageViewReused true memCacheKey:"+memCacheKey+", currentCacheKey:"+currentCacheKey+", url:"+param.getImageUrl());
			}
		}

		return imageViewWasReused;
	}

	private boolean checkTaskIsInterrupted() {
		boolean interrupted = false;
		// Thread.interrupted clears the interrupt status, so a given interrupt is reported once; a
		// later call sees false unless the thread is interrupted again.
		if (Thread.interrupted()) {
			Log.w("ImageCache",	"ImageLoadTask -- Task was interrupted! url:" + param.getImageUrl());
			interrupted = true;
		}
		
		return interrupted;
	}

	// ---------------------DecodeResult
	private static class DecodeResult {
		/**
		 * isSuccess means the bitmap was stored in the task's result; isTry means the task was
		 * resubmitted and the caller must stop. Both false means a final failure.
		 */
		public boolean isSuccess = false;
		public boolean isTry = false;
	}
}
