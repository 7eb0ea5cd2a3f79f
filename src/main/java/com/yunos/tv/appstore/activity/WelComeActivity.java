/*
 * Splash screen that animates a progress bar to 1000 while it gets a device UUID and the home-page
 * data at the same time, then opens HomeActivity with that data. onCreate picks a 7 s or 10 s
 * animation, depending on whether a UUID is already available, and starts the home-data request.
 * The two callbacks share the isUUIDReady and isHomeDataReady flags: the one that arrives first
 * sets its own flag, and the one that arrives second shortens the rest of the animation to 800 ms.
 * The progress listener launches the next screen when progress reaches 1000, and Back or Escape
 * closes the splash before that.
 */
package com.yunos.tv.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.appstore.widget.WelcomeProgressView;
import com.yunos.tvtaobao.uuid.CloudUUID;
import com.yunos.tvtaobao.uuid.IUUIDListener;

public class WelComeActivity extends Activity {
    private final String TAG = "WelComeActivity";
    // homedata请求延时时间
    private final int HOMEDATA_DELAY_TIME = 7000;

    /**
     * Animation length in milliseconds when no UUID is available yet and one has to be generated
     * first.
     */
    private final int UUID_DELAY_TIME = 10000;

    /**
     * Milliseconds used to run the rest of the animation once both the UUID and the home data are
     * ready.
     */
    private final int QUICK_COMPLETE_TIME = 800;

    private WelcomeProgressView proView;

    private TextView proText;

    private _HomeData mHomeData;

    /**
     * Becomes true only when the data came from the network, not from a cache; it is passed to
     * HomeActivity as "requestSuccess".
     */
    private Boolean isRequestSuccess = false;

    /**
     * Each callback reads the other's flag: if the other is not ready it sets its own, otherwise
     * it triggers quick completion. So exactly one of the two callbacks sets a flag, except when
     * the UUID was present at start.
     */
    private Boolean isUUIDReady = false;
    private Boolean isHomeDataReady = false;

    /**
     * False until progress reaches 1000; while it is false, the first press of Back or Escape
     * closes the splash.
     */
    private boolean mIsPerformKeyEvent = false;

    protected void setKeyEventEnable(boolean enbale) {
        mIsPerformKeyEvent = enbale;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is consumed because true is always returned. Only a first ACTION_DOWN
        // (repeat count 0) of Back or Escape acts, and only before the hand-off.
        if ((!mIsPerformKeyEvent) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            this.finish();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        proView = (WelcomeProgressView) findViewById(R.id.progress_view);
        proText = (TextView) findViewById(R.id.pro_text);
        proView.setOnProgressChangedListener(mListener);

        // setProgress(1000, ms) animates to full over the given time: 7000 ms when a UUID already
        // exists, otherwise 10000 ms with the percentage text shown.
        if (initUUID()) {
            proView.setProgress(1000, HOMEDATA_DELAY_TIME);

            proText.setVisibility(View.INVISIBLE);
        } else {
            proView.setProgress(1000, UUID_DELAY_TIME);

            proText.setVisibility(View.VISIBLE);
        }

        // Runs after proView is set up, because the data callback may read proView's progress.
        initHomeData();
    }

    private WelcomeProgressView.OnProgressChangedListener mListener = new WelcomeProgressView.OnProgressChangedListener() {

        @Override
        public void onProgressChanged(int progress) {
            // Progress runs 0..1000, so dividing by 10 gives a percentage, e.g. 455 -> 45 shown.
            if (proText.getVisibility() == View.VISIBLE) {
                proText.setText(getResources().getString(R.string.loading_text, progress / 10));
            }
            // Reached either when the full timeout runs out or after quick completion; if neither
            // the cache nor the request supplied data, mHomeData is still null here and is passed
            // as such.
            if(progress==1000){
                setKeyEventEnable(true);
                Intent intent = new Intent(WelComeActivity.this, HomeActivity.class);
                HomeActivity.setHomeData();
                intent.putExtra("HomeData", mHomeData);
                intent.putExtra("requestSuccess", isRequestSuccess);
                startActivity(intent);
                WelComeActivity.this.finish();
            }
        }
    };

    /**
     * Returns true at once when a UUID exists; otherwise it returns false and starts a thread that
     * initializes CloudUUID and asks for a UUID asynchronously.
     */
    boolean initUUID() {
        boolean hasUUID;
        if (CloudUUID.getCloudUUID() != null) {
            Log.v(TAG, "uuid:" + CloudUUID.getCloudUUID());
            hasUUID = true;
            isUUIDReady = true;
        } else {
            hasUUID = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String productName = ResUtil.getString(R.string.product_model);
                    String ttid = ResUtil.getString(R.string.ttid);
                    CloudUUID.init(WelComeActivity.this.getApplicationContext(), true);
                    CloudUUID.generateUUIDAsyn(new IUUIDListener() {

                        @Override
                        public void onCompleted(int errorCode, float duration) {
                            if (errorCode == 0) {
                                Log.d("alimarket", "生成UUID成功,耗时：" + duration + "s uuid=" + CloudUUID.getCloudUUID());
                            } else {
                                Log.e("alimarket", "生成UUID失败,错误码：" + errorCode);
                            }

                            // Posted to mHandler so the flag check and the progress update run on
                            // the thread that created the activity. A failed generation (errorCode
                            // not 0) still counts as ready.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isHomeDataReady) {
                                        Log.d(TAG, "UUID is ready, HomeData is ready");
                                        // If the animation already reached 1000 through the
                                        // timeout, there is nothing left to speed up.
                                        if (proView != null && proView.getProgress() < 1000) {
                                            proView.setProgress(1000, QUICK_COMPLETE_TIME);
                                        } else {
                                            Log.d(TAG, "UUID received too late!");
                                        }
                                    } else {
                                        Log.d(TAG, "UUID is ready, HomeData is not ready");
                                        isUUIDReady = true;
                                    }
                                }
                            });
                        }
                    }, productName, ttid);
                }
            });
            thread.start();
        }
        return hasUUID;
    }

    /**
     * Asks for data with the memory cache allowed. The value returned right away is the cached
     * data, or null if there is none, and a successful callback replaces it later. onCreate
     * ignores the boolean result.
     */
    boolean initHomeData() {
        boolean hasData;
        boolean tryMemoryCache = true;
        mHomeData = DataMgr.getInstance().requestHomeData(new DataMgr.IDataRequestListener<_HomeData>() {
            @Override
            public boolean onRequestDone(boolean success, _HomeData data,
                                         AppstoreException e) {
                if (success) {
                    mHomeData = data;
                    // A successful result from a cache still leaves isRequestSuccess false.
                    if(data.mDataSource == BaseResult.DataSource.NET){
                        isRequestSuccess=true;
                    }
                }
                // A failed request also counts as ready, so the splash finishes with cached data
                // or null rather than waiting for the full timeout.
                if (isUUIDReady) {
                    Log.d(TAG, "HomeData is ready, UUID is ready");
                    if (proView != null && proView.getProgress() < 1000) {
                        proView.setProgress(1000, QUICK_COMPLETE_TIME);
                    } else {
                        Log.d(TAG, "HomeData received too late!");
                    }
                } else {
                    Log.d(TAG, "HomeData is ready, UUID is not ready");
                    isHomeDataReady = true;
                }

                return success;
            }
        }, tryMemoryCache);
        if (mHomeData != null) {
            hasData = true;
        } else {
            Log.d(TAG, "Memory cache data is null!");
            hasData = false;
        }
        return hasData;
    }

    /**
     * Created when the activity is constructed, so it posts to that thread's looper.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop means the splash is never shown again after the user leaves it or
        // after HomeActivity starts.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        proView.freeMemory();
        Log.d(TAG, "WelComeActivity is destoryed");
    }
}
