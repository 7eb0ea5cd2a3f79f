/*
 * Dialog that shows the screenshots from an adapter one at a time, stepping through them with the
 * D-pad. Each move changes currentPosition and posts display to the main-thread Handler. display
 * sets the background from a cached bitmap or the adapter's thumbnail, toggles the edge arrows and
 * loads the large image, which is shown only if its URL still matches the current one. needLoadImg
 * stays true until that image arrives, and the network callback uses it to warn on disconnect or
 * retry on reconnect. dismiss releases the bitmaps and references and unregisters the listener,
 * after which display does nothing.
 */
package com.yunos.tv.appstore.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.base.net.NetworkManager;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.OnImageLoadListener;
import com.aliyun.imageload.entity.LoadResult;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.adapter.DetailShotListAdapter;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.res.ImageHandler;
import com.yunos.tv.appstore.res.ImageOptions;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.ALog;

public class AppShotDisplayView extends Dialog implements NetworkManager.INetworkListener {
    private static final String TAG = "AppDetailShotDisplayView";
    /**
     * Read once in the constructor, so screenshots added to the adapter later cannot be reached.
     */
    private int totalCount;
    private DetailShotListAdapter mShotListAdapter;
    private int currentPosition;
    private ImageView mBigImageView;
    /**
     * Background bitmap per position, filled from the adapter's thumbnails the first time that
     * position is shown.
     */
    private SparseArray<Bitmap> mFrostBgs;     
    /**
     * URL of the most recent request. Load callbacks compare against it and drop results for
     * earlier positions.
     */
    String url;
    private boolean needLoadImg = true;
    private Handler mHandler = new Handler();
    private Runnable mDsiaplayRunnable = new Runnable() {
        
        @Override
        public void run() {
            display();
        }
    };
    
    public AppShotDisplayView(Context context, DetailShotListAdapter mShotListAdapter) {
        super(context, R.style.ASBaseTheme);
        mFrostBgs = new SparseArray<Bitmap>();
        setContentView(R.layout.app_shot_popup);
        mBigImageView = (ImageView) findViewById(R.id.img_big);
        this.mShotListAdapter = mShotListAdapter;
        totalCount = this.mShotListAdapter.getCount();        
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Registered here and unregistered in dismiss.
        NetworkManager.instance().registerStateChangedListener(this);
    }
    
    /**
     * Sets the starting screenshot. display ignores positions outside 0 to totalCount - 1.
     */
    public void setParams(int currentPosition) {
        ALog.y("AppShotDisplayView.setParams currentPosition:"+this.currentPosition+" , mShotListAdapter-"+mShotListAdapter);
        if (mShotListAdapter != null) {
            this.currentPosition = currentPosition;
                    postDisplay();
        }
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press acts, so holding a key moves one screenshot and does not run
        // through all of them.
        if (event.getRepeatCount() == 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // 焦点在右方向邻居
                if (currentPosition < totalCount -1) {
                    // With no connection the position stays where it is, and the app's network
                    // dialog is shown instead.
                    if(!NetworkManager.instance().isNetworkConnected()) {
                        ALog.d(TAG, "network disconnect, show dialog");
                        ASApplication.getInstance().showNetWorkDialog(false);
                    } else {
                        currentPosition++;
                        postDisplay();
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (currentPosition > 0) {
                    if(!NetworkManager.instance().isNetworkConnected()) {
                        ALog.d(TAG, "network disconnect, show dialog");
                        ASApplication.getInstance().showNetWorkDialog(false);
                    } else {
                        currentPosition--;
                        postDisplay();                        
                    }                    
                }
            }
        }
        // Every key-down is consumed, so the Dialog's default key handling never runs.
        return true;
    };

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Because of how && and || group, Back or Escape close the dialog only on a non-repeated
        // event, while Enter and the centre key close it on any key-up.
        if (event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                                            event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) ||                                            
                                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ) {
            dismiss();
        }
        return true;
    }
    
    private void postDisplay() {
        // Removing the pending runnable first means rapid moves end in a single display of the
        // latest position.
        mHandler.removeCallbacks(mDsiaplayRunnable);
        mHandler.post(mDsiaplayRunnable);
    }
    
    private void display() {
        if (currentPosition < 0 || currentPosition >= totalCount) {
            return;
        }
        
        // recyle nulls these fields, so a display posted before dismissal stops here.
        if (mFrostBgs == null || mShotListAdapter == null || mBigImageView == null) {
            return;
        }
        
        // Marks the current image as not yet loaded until the matching callback arrives.
        needLoadImg = true;
        Bitmap bgBmp = mFrostBgs.get(currentPosition);
        if (bgBmp == null) {
            ALog.d(TAG, "bgBmp is null");
            // With no cached bitmap for this position, the adapter's thumbnail is used as the
            // background.
            bgBmp = mShotListAdapter.getThumBitmap(currentPosition);
        }
        if (bgBmp != null && !bgBmp.isRecycled()) {
            ALog.d(TAG, "set frost glass bitmap");
            findViewById(R.id.view_container).setBackgroundDrawable(new BitmapDrawable(bgBmp));
            // Caching the chosen bitmap lets a later visit to this position skip the adapter.
            mFrostBgs.put(currentPosition, bgBmp);
        }
        // Each adapter item is expected to be a ScreenShot whose preResAddr is the large image
        // URL.
        url = ((_DetailData.ScreenShot) mShotListAdapter.getItem(currentPosition)).preResAddr;
        ALog.d(TAG, "screen shot url: " + url);
        if (currentPosition < totalCount - 1) {
            findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.right_arrow).setVisibility(View.GONE);
        }
        
        if (currentPosition > 0) {
            findViewById(R.id.left_arrow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.left_arrow).setVisibility(View.GONE);
        }
        
        // The view stays hidden until the matching image arrives, so the previous screenshot never
        // appears over the new background.
        mBigImageView.setVisibility(View.INVISIBLE);
        ImageHandler.display(ImageOptions.createImgParam(url,
                ResUtil.SCREEN_W, ResUtil.SCREEN_H, false), new OnImageLoadListener() {
                    
                    @Override
                    public void onLoadFail(View view, ImageLoadParam param) {
                        ALog.d(TAG, "screen shot load fail, position: " + currentPosition);
                        super.onLoadFail(view, param);
                    }
                    
                    @Override
                    public void onLoadComplete(View view, LoadResult loadResult, ImageLoadParam imageLoadParam) {
                        if(loadResult!= null&& imageLoadParam!= null){ 
                            ALog.d(TAG, "onLoadComplete\n" + "current url: " + url + "\nimage url: " + imageLoadParam.getImageUrl());
                            // A result with a different URL comes from an earlier position and is
                            // ignored. A match clears needLoadImg and shows the image.
                            if (url.equals(imageLoadParam.getImageUrl()) && mBigImageView != null) {
                                needLoadImg = false;
                                mBigImageView.setImageBitmap(loadResult.bitmap);
                                mBigImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }
    
    @Override
    public void dismiss() {
        // Resources are released and the listener removed before the dialog itself is dismissed.
        recyle();
        NetworkManager.instance().unregisterStateChangedListener(this);
        super.dismiss();
    }
    
    private void recyle() {
        if (mFrostBgs != null) {
            mFrostBgs.clear();
        }
        mFrostBgs = null;
        if (mBigImageView != null) {
            mBigImageView.setImageBitmap(null);
        }
        mBigImageView = null;
        mShotListAdapter = null;
    }

    @Override
    public void onNetworkChanged(boolean isConnected,
            NetConnectionType lastConnectionType, NetConnectionType connectionType) {
        ALog.d(TAG, "network status change, isConnected: " + isConnected + " neeLoadImg: " + needLoadImg);
        // Network changes matter only while the current image is still missing: a disconnect shows
        // the dialog and a reconnect retries display.
        if (!isConnected && needLoadImg) {
            ALog.d(TAG, "network disconnect, show dialog");
            ASApplication.getInstance().showNetWorkDialog(false);
        } else if (isConnected && needLoadImg) {
            ALog.d(TAG, "need load img when reconnected");
            postDisplay();
        }
    }
}
