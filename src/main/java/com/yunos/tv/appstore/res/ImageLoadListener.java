/*
 * Delivers a loaded image to a view through a small wrapper type, so one listener serves both
 * plain and rounded image views. The listener holds the wrapper and the fallback drawable only
 * weakly and never keeps them alive. If either has been collected by the time loading completes,
 * the result is dropped. A completed load without a bitmap shows the fallback drawable instead.
 */
package com.yunos.tv.appstore.res;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.app.widget.round.RoundedImageView;

import java.lang.ref.WeakReference;

public class ImageLoadListener extends OnImageLoadListener {
    private WeakReference<IViewWrapper> mRef;
    private WeakReference<Drawable> mDefaultRef;

    public ImageLoadListener(IViewWrapper viewWrapper, Drawable defaultDrawble) {
        this.mRef = new WeakReference<IViewWrapper>(viewWrapper);
        // Only a weak reference is kept, so the caller must hold the drawable elsewhere, for
        // example in a cache, or the fallback may disappear.
        this.mDefaultRef = new WeakReference<Drawable>(defaultDrawble);
    }

    /**
     * Without a fallback, mDefaultRef stays null, and a load without a bitmap leaves the view
     * unchanged.
     */
    public ImageLoadListener(IViewWrapper viewWrapper) {
        this.mRef = new WeakReference<IViewWrapper>(viewWrapper);
    }

    @Override
    public void onLoadComplete(View view, LoadResult result, ImageLoadParam param) {

        if (result != null && result.bitmap != null) {
            processBitmap(result.bitmap);
        } else {
            processDefault();
        }

    }

    private void processBitmap(Bitmap bitmap) {
        IViewWrapper wrapper = getViewWrapper();
        if (wrapper != null) {
            wrapper.setBitmap(bitmap);
        }
    }

    private void processDefault() {
        IViewWrapper wrapper = getViewWrapper();
        Drawable d = getDefault();
        if (wrapper != null && d != null) {
            wrapper.setDrawable(d);
        }
    }

    private IViewWrapper getViewWrapper() {
        return mRef != null ? mRef.get() : null;
    }

    private Drawable getDefault() {
        return mDefaultRef != null ? mDefaultRef.get() : null;
    }

    public static class ImageViewWrapper extends IViewWrapper {

        private ImageView mView;

        public ImageViewWrapper(ImageView view) {
            mView = view;
        }

        @Override
        public void setBitmap(Bitmap bitmap) {
            mView.setImageBitmap(bitmap);
        }

        @Override
        void setDrawable(Drawable d) {
            mView.setImageDrawable(d);
        }
    }

    public static class RoundViewWrapper extends IViewWrapper {

        private RoundedImageView mView;

        public RoundViewWrapper(RoundedImageView view) {
            mView = view;
        }

        @Override
        public void setBitmap(Bitmap bitmap) {
            mView.setImageBitmap(bitmap);
        }

        @Override
        public void setDrawable(Drawable d) {
            mView.setImageDrawable(d);
        }
    }

    /**
     * Subclasses must implement setBitmap; setDrawable does nothing by default and is
     * package-private, so only code in this package can call or override it.
     */
    public static abstract class IViewWrapper {
        public abstract void setBitmap(Bitmap bitmap);

        void setDrawable(Drawable d) {

        }
    }
}
