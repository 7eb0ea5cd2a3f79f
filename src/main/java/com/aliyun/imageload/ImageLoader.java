/*
 * Public entry point for image loading. A static init sets the context, checks permissions, and
 * sets up image sizes, caches and the worker. Each instance routes its three public load calls
 * (background, view, listener) into one private loadImage. That method validates the call, copies
 * the param, fails fast on unusable HTTP requests, may answer from the memory cache, signals
 * start, and posts an ImageLoadTask to the worker. Static helpers forward to the worker or the
 * cache manager, building the memory key the same way loadImage does: arg ordinal followed by URL.
 */
package com.aliyun.imageload;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.aliyun.imageload.cache.ImageCacheManager;
import com.aliyun.imageload.decode.ImageDecoder;
import com.aliyun.imageload.entity.ControllerType;
import com.aliyun.imageload.entity.FailType;
import com.aliyun.imageload.entity.ImageArg;
import com.aliyun.imageload.entity.ImageLoadType;
import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.entity.ImageSize;
import com.aliyun.imageload.entity.LoadResult;

import java.security.InvalidParameterException;

public class ImageLoader {

	/**
	 * Receives callbacks for view loads; loadImage(param, view) throws if it is unset.
	 */
	OnImageLoadListener mDefaultCacheLoadListener; //全局默认的监听器，通常为某个界面使用同一个ImageView的时候调用。
	ImageDecoder imageDecoder;
	/**
	 * 是否有网络连接，如果为拿不到后台通知的话，默认为有网络
	 */
	private static boolean mNetworkConntected = true;
	
	/**
	 * Set by init; the ImageLoadWorker constructor reads it, so init must come first.
	 */
	public static Context appContext;
	public static void init(Context context) {
		init(context, new ImageLoadConfig());		
	}
	
	/**
	 * appContext is assigned first because worker creation reads it; a denied permission throws
	 * before any cache is set up.
	 */
	public static void init(Context context, ImageLoadConfig config) {	
		appContext = context;		
		verifyPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
		verifyPermission(context, "android.permission.INTERNET");  
		
		ImageSize.init(context);
		ImageCacheManager.instance().init(context, config);		
		ImageLoadWorker.init(config);
	}
	
	public ImageLoader() {
		ImageLoadWorker.instance(); //初始化ImageLoadWorker
		
		imageDecoder = new ImageDecoder();
	}	
	
	
	/**
	 * 通过后台线程加载图片，不需要关联View和OnImageLoadListener
	 * @param loadParam
	 */
	public void loadImageInBackground(ImageLoadParam loadParam) {
		loadImage(loadParam, null, null, ControllerType.BACKSTAGE);
	}
	
	/**
	 * 加载图片到某个View上，加载结果通过默认的OnImageLoadListener回调
	 * @param loadParam
	 * @param view
	 */
	public void loadImage(ImageLoadParam loadParam, View view) {
		loadImage(loadParam, view, null, ControllerType.VIEW);
	}
	
	/**
	 * 加载图片，加载结果通过listener回调
	 * @param loadParam
	 * @param onCacheLoadListener
	 */
	public void loadImage(ImageLoadParam loadParam, OnImageLoadListener onCacheLoadListener) {
		loadImage(loadParam, null, onCacheLoadListener, ControllerType.LINSTNER);
	}	
	
	/**
	 * 加载Bitmap入口: 缓存在内存、尝试从本地磁盘取、网络加载。
	 * 
	 * 为了保证UI效率，将是否存在磁盘缓存判断包装成消息。
	 * @param loadParam
	 * @param onCacheLoadListener
	 */
	private void loadImage(ImageLoadParam loadParam, final View view, OnImageLoadListener onCacheLoadListener, final ControllerType controllerType) {
		// Background loads deliver no callbacks, so they skip the listener and view checks.
		if(ControllerType.BACKSTAGE != controllerType){
			if(view == null && onCacheLoadListener == null){
				throw new InvalidParameterException("error: view == null && onCacheLoadListener == null");
			}
			
			if(view != null && mDefaultCacheLoadListener == null){
				throw new InvalidParameterException("error: should set a default OnImageLoadListener!");
			}
		}

		boolean isSyncLoad = loadParam.isLoadInUserThread();
		// Off the main thread, the flag is forced on so callbacks never need the param's handler.
		// The caller's setting is restored after the copy, so only the copy carries the change.
		if(Looper.myLooper() != Looper.getMainLooper()){//工作线程
			loadParam.setLoadInUserThread(true);//在工作线程，默认所有的Runnable在工作线程中执行
		}
		final ImageLoadParam copyParam = loadParam.copy();
		loadParam.setLoadInUserThread(isSyncLoad);//恢复调用者的原设置

		
		//统一不同的入口
		final OnImageLoadListener listener;
		// View loads use the default listener, listener loads take their view from
		// listener.getView(), and background loads keep both null.
		if(controllerType == ControllerType.VIEW){
			listener = mDefaultCacheLoadListener;
		} else {
			listener = onCacheLoadListener;
		}
		final View lView;
		if(ControllerType.LINSTNER == controllerType){
			lView = listener.getView();
		} else {
			lView = view;
		}
		
		if(copyParam.scheme == ImageScheme.HTTP 	
			&& !(URLUtil.isNetworkUrl(copyParam.getImageUrl()) && isNetworkConnected())){ //非网络地址或没有网络连接
			copyParam.failtype = FailType.network;
			ImageLoadWorker.instance().cancelDisplayTaskFor(lView);
			if(ControllerType.BACKSTAGE != controllerType){
				// In user-thread mode, a call on the main thread gets a new thread so the callback
				// stays off the main thread, while a worker-thread call runs it inline; otherwise
				// it runs on the caller's thread.
				if(copyParam.isLoadInUserThread()){
					Runnable rf = new Runnable(){
						@Override
						public void run(){
							listener.onLoadFail(lView, copyParam);
						}
					};
					if(Looper.myLooper() == Looper.getMainLooper()){
						new Thread(rf).start(); //在主线程时另开线程回调
					}else{
						rf.run();
					}
				} else{
					listener.onLoadFail(lView, copyParam);
				}
			} 
		} else { //取内存缓存或者加入加载队列
			Bitmap bitmap = null;
			// The arg ordinal is joined to the URL, so an arg with ordinal 2 and URL "u" gives key
			// "2u"; the static helpers below build the same key.
			String memCacheKey = copyParam.getArg().ordinal() + copyParam.getImageUrl();

			if(!copyParam.isCheckMemCacheInMessage()){//消息发送之前检查内存缓存
				if(!copyParam.isGifLoad()){
					bitmap = ImageCacheManager.instance().getBitmapFromMemCache(memCacheKey);
				} 
				
				if (bitmap != null){
					if (!bitmap.isRecycled()) { //确保取出有效的Bitmap
						if(ImageLoadConfig.PRINT_LOG){
							Log.d("ImageCache", String.format("ImageLoader -- memory exist:%s", copyParam.getImageUrl()));
						}
						
						if (ControllerType.BACKSTAGE != controllerType) {
							final LoadResult result = new LoadResult();
							result.imageLoadType = ImageLoadType.memory;
							result.bitmap = bitmap;
							ImageLoadWorker.instance().cancelDisplayTaskFor(lView);
							if (copyParam.isLoadInUserThread()) {
								new Thread() { //另开线程回调加载结果
									@Override
									public void run() {
										listener.onLoadComplete(lView, result, copyParam);
									}
								}.start();
							} else {
								listener.onLoadComplete(lView, result, copyParam);
							}
						}
						return;
					} else {
						// An already recycled bitmap is removed from the cache before the load
						// continues.
						ImageCacheManager.instance().removeBitmapFromMemCache(memCacheKey);// 移除已回收的Bitmap
						bitmap.recycle();
					}
				}		
			}
			
			
			// onLoadStart fires before the task is posted; in user-thread mode it runs on its own
			// new thread.
			if(controllerType != ControllerType.BACKSTAGE){
				if(copyParam.isLoadInUserThread()){
					new Thread() { 
						@Override
						public void run() {
							listener.onLoadStart(lView, copyParam);
						}
					}.start();
				} else {
					listener.onLoadStart(lView, copyParam);
				}
			}
			
			//交给ImageLoadWorker调度
			ImageLoadTask loadTask = new ImageLoadTask(copyParam, lView, listener, controllerType, memCacheKey, imageDecoder);	
			// The task holds only the copy, so later changes to the caller's loadParam cannot
			// reach it.
			ImageLoadWorker.instance().scaduleTask(loadTask);			
		}
	}
	
	public void setDefaultCacheLoadListener(
			OnImageLoadListener defaultCacheLoadListener) {
		this.mDefaultCacheLoadListener = defaultCacheLoadListener;
	}
	
	/**
	 * Throws a RuntimeException naming the permission when the package manager reports it denied.
	 */
	private static void verifyPermission(Context c, String permission) {
		if (c.getPackageManager().checkPermission(permission, c.getPackageName()) == PackageManager.PERMISSION_DENIED) {
			throw new RuntimeException("ImageLoader : please add the permission " + permission + " to the manifest");
		}
	}
	
	
	public static void handleSlowNetwork(boolean handleSlowNetwork) {
		ImageLoadWorker.instance().handleSlowNetwork(handleSlowNetwork);
	}
	
	public static void pause() {
		ImageLoadWorker.instance().pause();
	}
	
	public static void resume() {
		ImageLoadWorker.instance().resume();
	}
	
	/**
	 * 设置有无网络（一般由外界通过广播获得通知）
	 * @param hasNetwork
	 */
	public static void setNetworkStatus(boolean hasNetwork){
		// Only this method changes the flag, so without calls it stays true.
		mNetworkConntected = hasNetwork;
	}
	
	/**
	 * 返回是否有网络，该值由方法setNetworkStatus()设定。
	 * @return
	 */
	static boolean isNetworkConnected(){
		return mNetworkConntected;
	}
	
	public static void cancelTaskForView(View view){
		ImageLoadWorker.instance().cancelDisplayTaskFor(view);
	}
	
	public static void removeBitmapFromMemCache(String imageUrl){
		removeBitmapFromMemCache(imageUrl, ImageArg.normal);
	}
	
	/**
	 * The key must match the one loadImage built, or the entry will not be found.
	 */
	public static void removeBitmapFromMemCache(String imageUrl, ImageArg arg){
		String cacheId = arg.ordinal() + imageUrl;
		ImageCacheManager.instance().removeBitmapFromMemCache(cacheId);
	}
	
	public static Bitmap getBitmapFromMemCache(String imageUrl){
		return getBitmapFromMemCache(imageUrl, ImageArg.normal);
	}
	
	public static Bitmap getBitmapFromMemCache(String imageUrl, ImageArg arg){
		String cacheId = arg.ordinal() + imageUrl;
		return ImageCacheManager.instance().getBitmapFromMemCache(cacheId);
	}
	
	public static void clearMemory(){
		ImageCacheManager.instance().clearMemCache();
	}
	
	public static void clearDiskCache(){
		ImageCacheManager.instance().clearDiskCache();
	}
	
	public static void shutdownThreadPool(int threadPoolId){
		ImageLoadWorker.instance().shutdownThreadPool(threadPoolId);
	}
}
