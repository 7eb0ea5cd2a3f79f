package com.yunos.tvtaobao.uuid;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.dp.client.IDeviceSecurity;
import com.taobao.dp.http.DefaultUrlRequestService;
import com.taobao.dp.http.HttpRequestSender;
import com.taobao.dp.service.DeviceIdManager;
import com.taobao.dp.service.DeviceInfoStore;
import com.yunos.tvtaobao.uuid.constants.Constants;

/**
 * The device's cloud UUID. The device id service (DeviceIdManager) makes and stores it; this class
 * is the client that the manager reports to.
 */
public class CloudUUID implements IDeviceSecurity {

    private static final String TAG = "CloudUUID";

    /** The name the uuid is stored and registered under. */
    private static final String APP_NAME = "clouduuid";

    private static Context sContext;
    private static CloudUUID sInstance;

    private final DeviceIdManager mManager;
    private String mToken;
    private IUUIDListener mListener;
    private long mStartTime;

    private CloudUUID(Context context) {
        mManager = new DeviceIdManager(context, this);
        mManager.setUrlRequestService(new DefaultUrlRequestService());
    }

    /**
     * The stored uuid, or null. Before init it reads the copy that needs no Context.
     */
    public static String getCloudUUID() {
        String uuid = new DeviceInfoStore(sContext, APP_NAME).loadUuid();
        return TextUtils.isEmpty(uuid) ? null : uuid;
    }

    /**
     * @param debug turns on the log (Constants.DEBUG)
     */
    public static synchronized void init(Context context, boolean debug) {
        Constants.DEBUG = debug;
        sContext = context.getApplicationContext();
        sInstance = new CloudUUID(sContext);
    }

    /**
     * Returns at once: the stored uuid is taken, or the device registers with the device id service
     * on a thread of its own. The listener is told once.
     */
    public static void generateUUIDAsyn(IUUIDListener listener, String productName, String ttid) {
        CloudUUID cloud = sInstance;
        if (Constants.DEBUG) {
            Log.d(TAG, Constants.UUID_VERSION + " product=" + productName + " ttid=" + ttid);
        }
        synchronized (cloud) {
            cloud.mListener = listener;
            cloud.mStartTime = SystemClock.elapsedRealtime();
        }
        cloud.mManager.initUuidAsync();
    }

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public void notifyDidChanged(String token) {
        mToken = token;
    }

    @Override
    public String getSecurityToken() {
        return mToken;
    }

    /**
     * code is 200 when the uuid is known, HttpRequestSender.NO_RESPONSE when the service could not
     * be reached, otherwise the service's reply code.
     */
    @Override
    public void onInitFinished(int code) {
        IUUIDListener listener;
        float duration;
        synchronized (this) {
            listener = mListener;
            mListener = null;
            duration = (SystemClock.elapsedRealtime() - mStartTime) / 1000f;
        }
        if (listener == null) {
            return;
        }
        int errorCode;
        if (code == 200 && getCloudUUID() != null) {
            errorCode = Constants.NO_ERROR;
        } else if (code == HttpRequestSender.NO_RESPONSE) {
            errorCode = Constants.NETWORK_ERROR;
        } else {
            errorCode = Constants.ERROR_OTHERS;
        }
        if (Constants.DEBUG) {
            Log.d(TAG, "uuid done, code " + code + " -> " + errorCode + " in " + duration + "s");
        }
        listener.onCompleted(errorCode, duration);
    }
}
