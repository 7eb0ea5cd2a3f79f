/*
 * Base callback for one image load: subclasses must implement completion, while start and failure
 * default to doing nothing and processBitmap defaults to passing the decoded bitmap through
 * unchanged; an optional view is held weakly so the listener does not keep it alive.
 */
package com.aliyun.imageload;

import android.graphics.Bitmap;
import android.view.View;

import com.aliyun.imageload.entity.LoadResult;

import java.lang.ref.WeakReference;

/**
 * 图片加载结果的回调。构造时传入的View只被弱引用持有，View被回收后不再回调。
 */
public abstract class OnImageLoadListener {
	private WeakReference<View> mViewRef;

	public OnImageLoadListener() {
	}

	public OnImageLoadListener(View view) {
		if (view != null) {
			mViewRef = new WeakReference<View>(view);
		}
	}

	/**
	 * @return 没有关联View时为null
	 */
	public WeakReference<View> getViewRef() {
		return mViewRef;
	}

	public View getView() {
		// Null both when no view was given and when the view has since been garbage collected, so
		// callers must check before touching it.
		return mViewRef != null ? mViewRef.get() : null;
	}

	public void onLoadStart(View view, ImageLoadParam param) {
	}

	public abstract void onLoadComplete(View view, LoadResult result, ImageLoadParam param);

	public void onLoadFail(View view, ImageLoadParam param) {
	}

	/**
	 * 新解码的图片在放入缓存之前的加工，在加载线程中调用
	 */
	public Bitmap processBitmap(View view, Bitmap bitmap, ImageLoadParam param) {
		return bitmap;
	}
}
