/*
 * Runs one signed GET request against the appstore API, turns its encrypted payload into a result
 * of type T, optionally caches it, and reports to a listener. run drives the order: doRequest
 * builds the query string and fetches a response wrapper, success checks the wrapper's result
 * code, and parseResult decrypts and deserializes the inner result; a failed request may be
 * answered from the disk cache instead. Each step records its error in mException, and
 * buildException fills it from the response code only when nothing earlier did. Parameters must be
 * set before the first cache key is computed, since getCacheKey memoizes a key derived from the
 * API name and parameters.
 */
package com.yunos.tv.appstore.net;

import android.support.v4.util.LruCache;
import android.util.Log;

import com.aliyun.base.net.NetworkManager;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.GlobalConstant;
import com.yunos.tv.appstore.business.AppStatusManager;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.appstore.config.RunMode;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;
import com.yunos.tv.appstore.net.obj.BaseResponse;
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj.CommonRequest;
import com.yunos.tv.appstore.net.obj.ResponseWrapper;
import com.yunos.tv.appstore.util.HttpUtil;
import com.yunos.tv.appstore.util.L;
import com.yunos.tv.appstore.util.RSAUtil;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.net.exception.DataException;
import com.yunos.tv.as.net.http.HttpConstant;
import com.yunos.tv.as.net.http.HttpRequestProcessor;
import com.yunos.tv.as.serialize.json.JsonProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;

/**
 * 请求
 */
public abstract class AbsDataTask<T extends BaseResult> implements Runnable {

    /**
     * Charset used to URL-encode the params placed in the data query parameter.
     */
    private static final String HTTP_PARAMS_ENCODING = "UTF-8";
    private static final String SIGN_SPLIT_CHAR = "&";
    private static final String API_DEFAULT_VERSION = "1.0";

    /**
     * Fixed values sent as the imei and imsi query parameters and also passed into the request
     * signature, so both uses must agree.
     */
    public static final String IMEI = "D1C91C6EA9E79D50F209D8DCB1359D81";
    public static final String IMSI = "D1C91C6EA9E79D50F209D8DCB1359D81";

    /**
     * 内存缓存对象池
     */
    private static LruCache<String, BaseResult> mLruCache = null;
    /**
     * Set to null after the first callback, so one task delivers its result at most once.
     */
    private DataMgr.IDataRequestListener<T> mListener;
    private DataMgr.IErrorListener mErrorListener;
    /**
     * Holds the first error recorded by doRequest or run. getResultCode treats any value here as
     * failure, and run only builds a new error when this is still null.
     */
    private AppstoreException mException;

    /**
     * Base endpoint, chosen on each doRequest from the configured server address or the run mode.
     */
    private String mTopUrl;
    private String mApiName;
    private String mApiVersion = API_DEFAULT_VERSION; //如1.0

    /**
     * Only GET issues a request; any other value leaves the response body null, which doRequest
     * then reports as an error.
     */
    private HttpConstant.METHOD mMethod = HttpConstant.METHOD.GET;

    /**
     * 是否将结果缓存在内存中
     */
    private boolean mCacheMem = false;

    /**
     * 是否将结果缓存在文件中
     */
    private boolean mCacheDisk = false;

    /**
     * Memoized cache key, built on first use by getCacheKey and shared by the memory and disk
     * caches.
     */
    private String mKey = null;

    public AbsDataTask(String apiName, DataMgr.IDataRequestListener<T> l) {
        this.mApiName = apiName;
        this.mListener = l;
    }

    /**
     * Built once and shared by all tasks, since the wrapper type does not depend on T.
     */
    private static Type responseWraperType = null;

    /**
     * 实际应用中请求的参数
     */
    private CommonRequest paramsObj = new CommonRequest();

    /**
     * 设置接口API参数
     * @param name
     * @param value
     */
    public void putParam(String name, Object value) {
        // A null name or value is logged and dropped instead of failing, so the request goes out
        // without that parameter.
        if (name == null || value == null) {
            ALog.i("alimarket-data", "putParam params can not be null, key=" + name + " , value=" + value);
        } else {
            paramsObj.putParam(name, value);
        }
    }

    public String buildParam() {
        return paramsObj.buildParams();
    }

    public void setCache(boolean cacheInMemory, boolean cacheOnDisk) {
        this.mCacheMem = cacheInMemory;
        this.mCacheDisk = cacheOnDisk;
    }

    public void setErrorListener(DataMgr.IErrorListener errorListener) {
        this.mErrorListener = errorListener;
    }

    @Override
    public void run() {
        // doRequest returns null after recording an error in mException; success then sees that
        // error through getResultCode and yields false.
        BaseResponse<ResponseWrapper> responseWrapper = doRequest();
        boolean isSuccess = success(responseWrapper);
        boolean result = false;
        T resultObj = null;

        if (isSuccess) {
            // The wrapper's result field holds the encrypted payload that parseResult turns into
            // T.
            resultObj = parseResult(responseWrapper.getData().result);
            if (resultObj != null) {
                if (mCacheMem) {
                    cacheMemory(resultObj);
                }
                if (mCacheDisk) {
                    cacheDisk(resultObj);
                }

                result = true;
            } else {
                result = false;
                // A successful code with an unparseable payload is reported as DATA_PARSE_ERROR
                // and does not fall back to the disk copy.
                mException = new AppstoreException(AppstoreResultCode.DATA_PARSE_ERROR);
            }
        }
        // 用缓存的方案
        else if (mCacheDisk) {
            // Fallback for any failed request when disk caching is on: a previously saved copy is
            // returned as a success and tagged DISK.
            result = false;
            resultObj = getCachedFromDisk();

            if (resultObj != null) {
                result = true;
                resultObj.mDataSource = BaseResult.DataSource.DISK;
            }
        }

        // Builds an error from the response code only when no step recorded one, e.g. a server
        // code of 300001 becomes SUBJECT_NOT_EXIST. When the disk fallback succeeds, the listener
        // still receives any exception doRequest recorded.
        if (!result &&  mException == null) {
            buildException(responseWrapper);
        }

        doCallBack(result, resultObj, mException);
    }

    protected void doCallBack(final boolean result, final T resultObj, final AppstoreException appException) {
        // The listener runs on whatever AppStatusManager posts to, not on the thread that executed
        // run.
        AppStatusManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    boolean errorResult = mListener.onRequestDone(result, resultObj, appException);
                    // On a failed request, a false return from the listener means it did not
                    // handle the error, so the error listener receives it instead.
                    if (!errorResult && !result) {
                        if (mErrorListener != null) {
                            mErrorListener.onError(appException);
                        }
                    }
                    mListener = null;
                }
            }
        });
    }

    /**
     * 从内存中取缓存的数据，如果没有数据，这返回null
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public T getCahcedFromMemory() {
        T result = null;
        // Reads the shared pool under the same key as the disk cache. run never calls this, so
        // callers check memory themselves before starting a task.
        Object obj = getCachePool().get(getCacheKey());
        if (obj != null) {
            result = (T) obj;
            result.mDataSource = BaseResult.DataSource.MENM;
        }

        return result;
    }

    /**
     * 缓存数据到内存中
     *
     * @param result
     */
    protected void cacheMemory(T result) {
        getCachePool().put(getCacheKey(), result);
    }

    /**
     * 缓存到文件中
     *
     * @return
     */
    private boolean cacheDisk(T result) {
        // Overwrites the key's file with a Java-serialized copy of the result, so T must be
        // Serializable for writeObject to succeed. Failures are logged and give false.
        boolean success = false;
        if (result != null) {
            File file = getDiskCacheFile();
            if (file == null) {
                Log.i("alimarket-data", "cacheDisk file null");
            } else {
                ObjectOutputStream out;
                try {
                    out = new ObjectOutputStream(new FileOutputStream(file));
                    try {
                        out.writeObject(result);
                    } finally {
                        out.close();
                    }
                    success = true;
                    Log.i("alimarket-data", "cacheDisk success");
                } catch (FileNotFoundException e) {
                    Log.w("alimarket-data", "cacheDisk FileNotFoundException");
                } catch (IOException e) {
                    Log.w("alimarket-data", "cacheDisk IOException");
                }

            }
        }

        return success;
    }

    @SuppressWarnings("unchecked")
    private T getCachedFromDisk() {
        T object = null;

        // getDiskCacheFile creates an empty file when none exists, so a first read hits end of
        // stream, throws IOException and returns null.
        File dataFile = getDiskCacheFile();
        if (dataFile == null) {
            Log.w("alimarket-data", "getCachedFromDisk dataFile is null");
        } else {
            try {
                FileInputStream fin = new FileInputStream(dataFile);
                try {
                    object = (T) new ObjectInputStream(fin).readObject();
                } finally {
                    fin.close();
                }
            } catch (FileNotFoundException e) {
                Log.w("alimarket-data", "getCachedFromDisk FileNotFoundException" + dataFile.getAbsolutePath());
            } catch (IOException e) {
                Log.w("alimarket-data", "getCachedFromDisk IOException", e);
            } catch (ClassNotFoundException e) {
                Log.w("alimarket-data", "getCachedFromDisk ClassNotFoundException", e);
            }
        }

        return object;
    }

    private File getDiskCacheFile() {
        File dataFile = null;

        // The file name is the cache key plus .dat inside the application's cache directory, so
        // equal API name and params map to the same file.
        File cacheDir = ASApplication.getContext().getCacheDir();
        dataFile = new File(cacheDir, getCacheKey() + ".dat");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                Log.w("alimarket-data", "getDiskCacheFile IOException", e);
                dataFile = null;
            }
        }

        return dataFile;
    }

    private static synchronized LruCache<String, BaseResult> getCachePool() {
        // Created lazily under the class lock so all tasks share one pool. sizeOf is not
        // overridden, so each entry counts as one and the limit is 1,048,576 entries.
        if (mLruCache == null) {
            mLruCache = new LruCache<String, BaseResult>(1024 * 1024);
        }

        return mLruCache;
    }

    /**
     * 解析返回的字符串，如果返回null，则表示为解析失败
     *
     * @param result
     * @return
     */
    @SuppressWarnings("unchecked")
    public T parseResult(String result) {
        T resultObj = null;

        // A blank payload returns null, which run reports as DATA_PARSE_ERROR.
        if (StringUtil.isBlank(result))
            return resultObj;
        try {

            // The payload is RSA-decrypted with the configured key, URL-decoded as UTF-8, then
            // deserialized into the subclass's response type. Any failure in these steps is logged
            // and yields null.
            String httpResult = URLDecoder.decode(RSAUtil.decryptPackets(result, GlobalConstant.SERVER_RSA_PRIVATEKEY), "UTF-8");
            Log.d("alimarket-data", "DataTask.parseResult result-" + httpResult);

            resultObj = (T) JsonProcessor.deserialize(httpResult, getResponseType());
        } catch (UnsupportedEncodingException e) {
            Log.w("alimarket-data", "parseResult UnsupportedEncodingException", e);
        } catch (Exception e) {
            Log.w("alimarket-data", "parseResult Exception", e);
        }

        return resultObj;
    }

    /**
     * 获取异常
     *
     * @return
     */
    public AppstoreException getException() {
        return this.mException;
    }

    /**
     * 发送请求
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public BaseResponse<ResponseWrapper> doRequest() {
        NetworkManager nm = NetworkManager.instance();
        // Without a connection no request is made and the error is NETWORK_ERROR.
        if (nm.isNetworkConnected()) {

            // A configured server address takes precedence over the run mode when choosing the
            // endpoint.
            if (Config.getServerUrl() != null) {
                mTopUrl = Config.getServerUrl() + "/rest/api3.do?";
            } else if (Config.getRunMode() == RunMode.DAILY) {
                ALog.d("MTOP", "mtop test");
                mTopUrl = "https://api-daily.appstore.example/rest/api3.do?";
            } else if (Config.getRunMode() == RunMode.PREDEPLOY) {
                ALog.d("MTOP", "mtop predeploy");
                mTopUrl = "https://api-pre.appstore.example/rest/api3.do?";
            } else {
                ALog.d("MTOP", "mtop online");
                mTopUrl = "https://api.appstore.example/rest/api3.do?";
            }

            String actionUrl;
            try {
                // Only exceptions thrown before getHttpParams reaches its inner try arrive here;
                // they end the request with BUILD_PARAM_ERROR.
                actionUrl = mTopUrl + getHttpParams();
            } catch (Exception e) {
                this.mException = new AppstoreException(AppstoreResultCode.BUILD_PARAM_ERROR);
                return null;
            }
            showRequestUrl(actionUrl);
            L.d("alimarket-data", "DataTask.doRequest actionUrl-%1$s", new Object[]{actionUrl});
            String result = null;
            // Up to three attempts; the break after the switch leaves the loop on the first
            // attempt that does not throw.
            int tryCount = 0;
            while (tryCount < 3) {
                try {
                    switch (mMethod) {
                        case GET:
                            HttpRequestProcessor p = new HttpRequestProcessor();
                            result = p.doGet(actionUrl);
                            break;
                        default:
                            break;
                    }
                    // 执行成功直接退出
                    break;
                } catch (DataException e) {
                    // Only DataException is retried; any other exception thrown by the request
                    // propagates out of doRequest.
                    tryCount++;
                    if (tryCount < 3) {
                        continue;
                    } else {
                        this.mException = new AppstoreException(AppstoreResultCode.DATA_ERROR);
                        break;
                    }
                }
            }
            if (Config.isDebug()) {
                Log.d("alimarket-data", "result-" + result);
            }
            if (result != null) {
                try {
                    // The body is first read as the generic wrapper; only its result string is
                    // parsed into T later in run.
                    return (BaseResponse<ResponseWrapper>) JsonProcessor.deserialize(result, getResponseWraperType());
                } catch (JsonSyntaxException e) {
                    this.mException = new AppstoreException(AppstoreResultCode.DATA_PARSE_ERROR);
                    return null;
                }
            }

            if (!nm.isNetworkConnected()) {
                this.mException = new AppstoreException(AppstoreResultCode.NETWORK_ERROR);
            } else {
                this.mException = new AppstoreException(AppstoreResultCode.UNKNOWN_ERROR);
            }
        } else {
            this.mException = new AppstoreException(AppstoreResultCode.NETWORK_ERROR);
        }
        return null;
    }

    /**
     * 获取生成的类型
     *
     * @return
     */
    abstract protected Type getResponseType();

    protected Type getResponseWraperType() {
        if (responseWraperType == null) {
            responseWraperType = new TypeToken<BaseResponse<ResponseWrapper>>() {
            }.getType();
        }

        return responseWraperType;
    }

    /**
     * 显示请求URL
     *
     * @param actionUrl
     */
    protected void showRequestUrl(String actionUrl) {
    }

    /**
     * 判断接口是否请求成功
     *
     * @param result
     * @return
     */
    public boolean success(BaseResponse<ResponseWrapper> result) {
        // True only when the wrapper's result code equals SUCCESS, i.e. 0.
        return getResultCode(result) == AppstoreResultCode.SUCCESS.getCode();
    }

    /**
     * 返回结果
     *
     * @param result
     * @return
     */
    protected int getResultCode(BaseResponse<ResponseWrapper> result) {
        // A recorded exception, a null response or a null data part all report UNKNOWN_ERROR's
        // code 1, so success returns false.
        if (mException == null && result != null && result.getData() != null) {
            return result.getData().getResultCode();
        }

        return AppstoreResultCode.UNKNOWN_ERROR.getCode();
    }

    /**
     * 构建异常
     *
     * @param result
     */
    protected void buildException(BaseResponse<ResponseWrapper> result) {
        // Maps the server's code through getByCode; codes without a constant become UNKNOWN_ERROR.
        this.mException = new AppstoreException(AppstoreResultCode.getByCode(getResultCode(result)));
    }


    private String getCacheKey() {
        if (this.mKey != null) {
            return mKey;
        }

        // The key joins the API name with the parameters' own cache key, then is MD5-hashed and
        // hex-encoded; if hashing throws, the raw string is used instead. Parameters added after
        // the first call do not change the memoized key.
        String keygen = mApiName + paramsObj.getCacheKey();

        if (Config.isDebug()) {
            Log.i("alimarket-data", "getCacheKey " + keygen);
        }

        try {
            this.mKey = String.valueOf(StringUtil.encode2Hex(StringUtil.encode2MD5(keygen.getBytes())));
        } catch (Exception e) {
            Log.e("alimarket-data", "getCacheKey Exception", e);
            this.mKey = keygen;
        }

        if (Config.isDebug()) {
            Log.i("alimarket-data", "getCacheKey mKey" + mKey);
        }
        return mKey;
    }

    public String getHttpParams() throws Exception {
        // The same server time goes into the t parameter and into the signature, so both use this
        // one value.
        long time = HttpUtil.getServertime();
        // 获得传入的参数
        String params = paramsObj.buildParams();
        Log.d("alimarket-data", "DataTask.params=" + params);

        StringBuilder buf = new StringBuilder(64);

        String appKey;
        // The DAILY run mode uses a fixed app key; every other mode reads it from SecurityBox.
        if (Config.getRunMode() == RunMode.DAILY) {
            appKey = "YOUR_DAILY_APP_KEY";
        } else {
            appKey = SecurityBox.getAppMtopKey(ASApplication.getInstance(), false);
        }

        try {
            String ttid = Config.getTTid();
            // Builds key=value pairs joined by &, in the order ttid, v, imei, imsi, appKey, api,
            // t, optional data, then sign. For example, with no params the query ends
            // ...&t=<time>&sign=<sign>.
            buf.append("ttid").append("=").append(ttid).append(SIGN_SPLIT_CHAR);
            buf.append("v").append("=").append(mApiVersion).append(SIGN_SPLIT_CHAR);
            buf.append("imei").append("=").append(IMEI).append(SIGN_SPLIT_CHAR);
            buf.append("imsi").append("=").append(IMSI).append(SIGN_SPLIT_CHAR);
            buf.append("appKey").append("=").append(appKey).append(SIGN_SPLIT_CHAR);
            buf.append("api").append("=").append(mApiName).append(SIGN_SPLIT_CHAR);
            buf.append("t").append("=").append(String.valueOf(time)).append(SIGN_SPLIT_CHAR);

            // 传入的参数
            if (StringUtil.isNotBlank(params)) {
                // data carries the URL-encoded params and is omitted when they are blank, while
                // the signature below receives the params unencoded.
                buf.append("data").append("=").append(StringUtil.encode(params, HTTP_PARAMS_ENCODING)).append(SIGN_SPLIT_CHAR);
            }

            // The signature covers the app key, API name, an empty string, the device values, raw
            // params, version and time, so any change to those query values must be mirrored here.
            String sign = SecurityBox
                    .getMtopKeySign(ASApplication.getInstance(), appKey, mApiName, "", IMEI, IMSI, params,
                            mApiVersion, String.valueOf(time));

            buf.append("sign").append("=").append(sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buf.toString();
    }
}
