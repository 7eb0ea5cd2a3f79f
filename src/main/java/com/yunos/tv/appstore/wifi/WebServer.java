/*
 * Runs the device's embedded HTTP server for the wifi feature and tells registered listeners the
 * address to reach it at. init posts startup to MessageHandler, which binds the server on ports
 * counting up from 7890 and then reports the local IP joined with the bound port. A network
 * listener reports again whenever that address changes or the network drops. Requests whose URI
 * contains "service" go to a processor chosen by a keyword in the URI. Uploads under field file1
 * go to the upload processor, and everything else falls back to NanoHTTPD's own handling. All
 * state is static, so destory followed by init starts a fresh server.
 */
package com.yunos.tv.appstore.wifi;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.base.net.NetConnectionType;
import com.aliyun.base.net.NetworkManager;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.msg.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class WebServer extends NanoHTTPD {
    
    private final static String TAG = "alimarket-wifi";
    /**
     * Set by the posted startup task and cleared by destory. getInstance throws until that task
     * has run.
     */
    private static WebServer sIntance;
    
    private final static String REQ_RECOMMEND_LIST = "reclist";
    private final static String REQ_APPSTATUS = "appstatus";
    private final static String REQ_INSTALL_REC = "recinstall";
    private final static String REQ_CANCEL = "cancel";
    private final static String REQ_MODEL = "model";
    
    /**
     * This is the starting port. startServer bumps it past each port that fails to bind, and
     * getRootUrl appends its current value.
     */
    private static int port = 7890;
    private static Set<IRootChangedListener> mListeners = new HashSet<IRootChangedListener>();
    
    /**
     * Holds the last address handed to postCallback. The network listener compares against it to
     * suppress repeat notifications, and it is null after a disconnect.
     */
    private static String rootUrl;
    
    public static WebServer getInstance() {
        if (sIntance == null) {
            throw new IllegalStateException("WebServer not inited!");
        }
        return sIntance;
    }
    
    /**
     * Startup is asynchronous: the server is created later by the posted task, while the network
     * listener is registered at once.
     */
    public static void init(Context context) {
        startServer(context);
        NetworkManager.instance().registerStateChangedListener(mNetworkListener);
    }

    public static void resetRecList() {
        // Only flags the cached recommendation list, so the next reclist request fetches it again.
        _RecListProcessor.setReload();
    }
    
    private static void startServer(final Context context) {
       MessageHandler.getInstance().post(new Runnable() {
        
            @Override
            public void run() {
                // Repeated init calls leave a running server alone and send no callback.
                if (sIntance != null) {
                    return;
                }
                // try successive ports until one can be bound
                while (true) {
                    try {
                        sIntance = new WebServer(context,port);
                        break;
                    } catch (IOException e) {
                        Log.e(TAG, "WebServer.init", e);
                        port++;
                    }
                }
                String url = SystemUtil.getLocalIpAddress();
                String urlPort = getRootUrl(url);
                ALog.d("wireless", "1 url: " + url);
                postCallback(url != null ? true : false, urlPort);
            } 
       });
    }
    
    private static void postCallback(final boolean succss, final String url) {
        // Off the main thread, listener calls are handed to AppStatusManager.post; on the main
        // thread they run directly.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()){
            AppStatusManager.getInstance().post(new Runnable() {
                             
                @Override
                public void run() {
                    // Iterates over a copy so a listener may register or unregister while being
                    // notified.
                    for (Object listener : mListeners.toArray()) {
                        ALog.d("wireless", "2 url: " + url + " succss: " + succss);
                        ((IRootChangedListener)listener).onUrlChanged(succss, url);
                    }
                }
            });
        }else {
            ALog.d("wireless", "3 url: " + url + " succss: " + succss);
            for (Object listener : mListeners.toArray()) {
                ((IRootChangedListener)listener).onUrlChanged(succss, url);
            }
        }
        // Updated immediately, even when the notifications themselves are deferred.
        rootUrl = url;
    }
    
    /**
     * Unregisters the network listener before stopping; registered listeners stay in mListeners.
     */
    public static void destory() {
        NetworkManager.instance().unregisterStateChangedListener(mNetworkListener);
        if (sIntance != null) {
            sIntance.stop();
            sIntance = null;
        }
    }
    private static NetworkManager.INetworkListener mNetworkListener = new NetworkManager.INetworkListener() {
        
        @Override
        public void onNetworkChanged(boolean isAvailable, NetConnectionType last,
                NetConnectionType current) {
            if (isAvailable) {
                String url = SystemUtil.getLocalIpAddress();
                String urlPort = getRootUrl(url);
                // Skips the callback when the IP and port match the last reported address. After a
                // disconnect rootUrl is null, so the first reconnect always notifies.
                if (rootUrl != null && TextUtils.equals(urlPort, rootUrl)) {
                    return;
                }
                ALog.d("wireless", "rootUrl: " + rootUrl + " url: " + url);
                postCallback(url != null ? true : false, urlPort);
            } else {
                // Reports loss of network with a null address, which also clears rootUrl.
                postCallback(false, null);
            }
        }
    };
    
    public interface IRootChangedListener  {
        void onUrlChanged(boolean success, String newRootUrl);
    }
    
    public static void registerListener(IRootChangedListener l) {
        // The HashSet ignores a listener added twice. Only a newly added listener gets an
        // immediate callback, and its address is computed afresh rather than taken from rootUrl.
        if (mListeners.add(l)) {
            String url = SystemUtil.getLocalIpAddress();
            String urlPort = getRootUrl(url);
            ALog.d("wireless", "4 url: " + url);
            l.onUrlChanged(url != null ? true : false, urlPort);
        } 
    }
    
    public static void unRegisterListener(IRootChangedListener l) {
        mListeners.remove(l);
    }
    
    public static String getRootUrl(String url) {
        return  url + ":" + port;
    }
    
    private WebServer(Context ctx, int port) throws IOException {
        super(port, ctx); 
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms,
            Properties files) {
        logd("serve uri-" + uri + ",method-" + method);
        Response response = null;
        String result;
        try {
            // A service URI that names no known request returns null here and falls through to the
            // upload and file handling below.
            if (uri.contains("service")) {
                result = handleCommonRequest(uri,parms);
                if (result != null) {
                    response =  new Response("200 OK", "text/plain", result);
                    return response;
                }
            }
            // NanoHTTPD keeps the stored upload path in files and the uploaded name in parms, both
            // under the form field name; only field file1 is handled.
            String filePath = files.getProperty("file1");
            String fileName = parms.getProperty("file1");
            logd("filePath-" + filePath + " , fileName-" + fileName);
            if (!StringUtil.isBlank(filePath)) {  
                result = new _UploadProcessor().process(filePath,fileName).toString();
                if (result != null) {
                    response = new Response("200 OK", "text/plain", result);
                    return response;
                }
            }
            response = super.serve(uri , method , header , parms , files);
        } catch (IOException e) {
            // Any IOException from processing or from the base class becomes a plain-text 404.
            response =  new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        }
        return response;
    }
    
    /**
     * homeDir is used only for logging; the base call resolves the file itself.
     */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing){
        logd("serveFile  uri-" + uri + ",homeDir-" + homeDir.getAbsolutePath());
        Response response = null;
        try {
            response = super.serveFile(uri , header , allowDirectoryListing);
        } catch (IOException e) {
            response =  new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        }
        return response;
    }

    /**
     * Keywords are tested in this order with contains, so the first one found anywhere in the URI
     * wins. Install and cancel read the same packages parameter as a single package name. Returns
     * null when no keyword matches.
     */
    private String handleCommonRequest(String uri,Properties properties){
        String result = null;
        if (uri.contains(REQ_RECOMMEND_LIST)) {
            String countString = properties.getProperty("count");
            result = new _RecListProcessor().process(countString).toString();
        } else if (uri.contains(REQ_APPSTATUS)) {
            String packages = properties.getProperty("packages");
            result = new _AppStatusProcessor().process(packages).toString();
        } else if (uri.contains(REQ_INSTALL_REC)) {
            String packageName = properties.getProperty("packages");
            result = new _InstallProcessor().process(packageName).toString();
        } else if (uri.contains(REQ_CANCEL)) {
            String packageName = properties.getProperty("packages");
            result = new _CancelProcessor().process(packageName).toString();
        } else if (uri.contains(REQ_MODEL)) {
            result = new _ModellProcessor().process().toString();
        }    
        return result;
    }
}
