/*
 * Defines one request task per server API. Each subclass passes its API name and listener to
 * AbsDataTask, adds its query parameters with putParam(), and supplies the Gson type its response
 * is parsed into. DataMgr builds these tasks and runs them on its pool; subclasses adjust the base
 * behaviour by overriding success(), parseResult(), showRequestUrl() or doCallBack(). Each
 * subclass keeps its response Type in its own static field, built on first use and shared by later
 * instances.
 */
package com.yunos.tv.appstore.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.yunos.tv.appstore.GlobalConstant;
import com.yunos.tv.appstore.business.util.DownloadHelper;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;
import com.yunos.tv.appstore.net.obj.BaseResponse;
import com.yunos.tv.appstore.net.obj.BaseResult;
import com.yunos.tv.appstore.net.obj.ResponseWrapper;
import com.yunos.tv.appstore.net.obj._AllListData;
import com.yunos.tv.appstore.net.obj._CatListData;
import com.yunos.tv.appstore.net.obj._CheckUpdateData;
import com.yunos.tv.appstore.net.obj._DetailData;
import com.yunos.tv.appstore.net.obj._HomeData;
import com.yunos.tv.appstore.net.obj._SearchData;
import com.yunos.tv.appstore.net.obj._SelfUpdateData;
import com.yunos.tv.appstore.net.obj._TopListData;
import com.yunos.tv.appstore.net.obj._TypedData;
import com.yunos.tv.appstore.net.obj._WifiRecData;
import com.yunos.tv.appstore.util.RSAUtil;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;
import com.yunos.tv.as.serialize.json.JsonProcessor;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;

public final class DataTasks {

    /**
     * Home page recommendations. It is the only task here that calls setCache(), and
     * DataMgr.requestHomeData() reads that memory copy back before deciding whether to queue the
     * request.
     */
    public static class HomeTask extends AbsDataTask<_HomeData> {
        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.homepage.getHomeRecommendPage";

        public HomeTask(DataMgr.IDataRequestListener<_HomeData> l) {
            super(API_NAME, l);
            setCache(true, true);
        }

        /**
         * Runs the base parsing first, then lets the home data post-process itself with parse(); a
         * null result is returned unchanged.
         */
        @Override
        public _HomeData parseResult(String result) {
            _HomeData data = super.parseResult(result);
            if (data != null) {
                data.parse();
            }
            return data;
        }

        /**
         * The anonymous TypeToken subclass keeps the generic type at runtime. The Type is built on
         * the first call and reused by every later HomeTask.
         */
        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_HomeData>() {
                }.getType();
            }
            return responseType;
        }
    }

    /**
     * Sends module and rankType as query parameters, rankType as an int.
     */
    public static class AllListTask extends AbsDataTask<_AllListData> {

        private static Type responseType;
        private static final String API_NAME = "";

        public AllListTask(String module, int rankType,
                DataMgr.IDataRequestListener<_AllListData> l) {
            super(API_NAME, l);
            putParam("module", module);
            putParam("rankType", rankType);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_AllListData>() {
                }.getType();
            }
            return responseType;
        }

    }

    /**
     * Update check for the app itself, keyed by the package name DataMgr passes in.
     */
    public static class SelfUpdateTask extends AbsDataTask<_SelfUpdateData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.appStoreUpdate.checkAppStoreUpdate";

        public SelfUpdateTask(String packageName, DataMgr.IDataRequestListener<_SelfUpdateData> l) {
            super(API_NAME, l);
            putParam("packageName", packageName);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_SelfUpdateData>() {
                }.getType();
            }
            return responseType;
        }

        /**
         * Replaces the base success check with a plain comparison of the result code against
         * AppstoreResultCode.SUCCESS, logging the code it received.
         */
        @Override
        public boolean success(BaseResponse<ResponseWrapper> result) {
            ALog.d("selfUpdate", "result code: " + getResultCode(result));
            return getResultCode(result) == AppstoreResultCode.SUCCESS.getCode();
        }

        /**
         * Logs the URL both as sent and URL-decoded. UTF-8 is a charset every Java runtime must
         * support, so the ignored exception is not expected here.
         */
        @Override
        protected void showRequestUrl(String url) {
            ALog.d("SelfUpdate", "request url: " + url);
            try {
                ALog.d("SelfUpdate", "request url decode: " + URLDecoder.decode(url, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    public static class WifiRecTask extends AbsDataTask<_WifiRecData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.WirelessRecommend.listWirelessRecommend";

        public WifiRecTask(DataMgr.IDataRequestListener<_WifiRecData> l) {
            super(API_NAME, l);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_WifiRecData>() {
                }.getType();
            }
            return responseType;
        }

    }

    /**
     * Recommendation page for one module, for example the "app" module that DataTest requests.
     */
    public static class TypedRecTask extends AbsDataTask<_TypedData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.recommendPage.getRecommendPage";

        public TypedRecTask(String module, DataMgr.IDataRequestListener<_TypedData> l) {
            super(API_NAME, l);
            putParam("module", module);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_TypedData>() {
                }.getType();
            }
            return responseType;
        }

        /**
         * Like HomeTask, post-processes non-null data with its own parse() after the base parsing.
         */
        @Override
        public _TypedData parseResult(String result) {
            _TypedData resultObj = super.parseResult(result);
            if (resultObj != null) {
                resultObj.parse();
            }
            return resultObj;
        }

    }

    public static class CatListTask extends AbsDataTask<_CatListData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.classSubject.listClassSubject";

        /**
         * orderType must not be null, since its wire value is read here: HOT sends downloadTimes
         * and LATEST sends latest. Page size and page number go as strings, while catType goes as
         * an int.
         */
        public CatListTask(String catId, int catType, OrderType orderType, int pageNum,
                int itemPerPage, DataMgr.IDataRequestListener<_CatListData> l) {
            super(API_NAME, l);
            putParam("catId", catId);
            putParam("catType", catType);
            putParam("orderType", orderType.type);
            putParam("itemPerPage", String.valueOf(itemPerPage));
            putParam("pageNum", String.valueOf(pageNum));
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_CatListData>() {
                }.getType();
            }
            return responseType;
        }

        /**
         * Maps each sort order to the string value sent as the orderType parameter.
         */
        static public enum OrderType {
            HOT("downloadTimes"), LATEST("latest");

            OrderType(String type) {
                this.type = type;
            }

            String type;
        }
    }

    /**
     * Ranking list selected by the rankId string.
     */
    public static class TopListTask extends AbsDataTask<_TopListData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.rank.listAppRank";

        public TopListTask(String rankId, DataMgr.IDataRequestListener<_TopListData> l) {
            super(API_NAME, l);
            putParam("rankId", rankId);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_TopListData>() {
                }.getType();
            }
            return responseType;
        }
    }

    /**
     * App details, looked up by appId and packageName, either of which may be passed as null by
     * callers such as DataTest.
     */
    public static class DetailTask extends AbsDataTask<_DetailData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.appdetail.queryAppDetailInfo";

        public DetailTask(String appId, String packageName,
                DataMgr.IDataRequestListener<_DetailData> l) {
            super(API_NAME, l);
            putParam("appId", appId);
            putParam("packageName", packageName);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_DetailData>() {
                }.getType();
            }
            return responseType;
        }

        @Override
        protected void showRequestUrl(String url) {
            ALog.d("Detail", "request url: " + url);
            try {
                ALog.d("Detail", "request url decode: " + URLDecoder.decode(url, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        /**
         * Before the result reaches the listener, refreshes the stored download state for the
         * returned package name. A null result or an empty package name skips that step, and
         * super.doCallBack() always runs afterwards.
         */
        @Override
        protected void doCallBack(boolean success, _DetailData resultObj,
                AppstoreException exception) {
            if (resultObj != null && !StringUtil.isEmpty(resultObj.packageName)) {
                DownloadHelper.updateDownloadedFileStatus(resultObj.packageName);
            }
            super.doCallBack(success, resultObj, exception);
        }
    }

    public static class SearchTask extends AbsDataTask<_SearchData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.appSearch.searchApp";

        /**
         * itemPerPage is fixed at 180, so callers choose only the page number; keyWord, catType
         * and catId are passed through as given.
         */
        public SearchTask(String keyWord, String catType, String catId, int pageNum,
                DataMgr.IDataRequestListener<_SearchData> l) {
            super(API_NAME, l);
            putParam("keyWord", keyWord);
            putParam("catType", catType);
            putParam("catId", catId);
            putParam("itemPerPage", String.valueOf(180));
            putParam("pageNum", String.valueOf(pageNum));
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_SearchData>() {
                }.getType();
            }
            return responseType;
        }

        @Override
        protected void showRequestUrl(String url) {
            ALog.d("Search", "request url: " + url);
            try {
                ALog.d("Search", "request url decode: " + URLDecoder.decode(url, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * Sends the caller's version list, already joined into one string, as the appVerList
     * parameter.
     */
    public static class CheckUpdateTask extends AbsDataTask<_CheckUpdateData> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.appversioncheck.checkAppListUpdate";

        public CheckUpdateTask(String appList, DataMgr.IDataRequestListener<_CheckUpdateData> l) {
            super(API_NAME, l);
            putParam("appVerList", appList);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<_CheckUpdateData>() {
                }.getType();
            }
            return responseType;
        }

        /**
         * Skips the base parsing and deserializes the response text itself with JsonProcessor.
         * Malformed JSON is logged as a warning and yields null; any other exception from
         * deserialize() is not caught here.
         */
        @Override
        public _CheckUpdateData parseResult(String result) {
            _CheckUpdateData data = null;
            try {
                data = (_CheckUpdateData)
                        JsonProcessor.deserialize(result,
                                getResponseType());
                if (Config.isDebug()) {
                    Log.d("alimarket-data", "CheckUpdateTask.parseResult data-" + data);
                }
            } catch (JsonSyntaxException e) {
                Log.w("alimarket-data", "CheckUpdateTask.parseResult JsonSyntaxException", e);
            }
            return data;
        }

        // The response only counts as successful when its decrypted sign carries this build's channel
        @Override
        public boolean success(BaseResponse<ResponseWrapper> result) {
            // Each failed step falls through to the final false: a failed base check, a blank
            // sign, a null decryption result, a sign that does not parse, or any exception during
            // decryption or decoding.
            if (super.success(result)) {
                if (!StringUtil.isBlank(result.getData().sign)) {
                    try {
                        // The sign is decrypted with the RSA key from GlobalConstant, then decoded
                        // as UTF-8 and parsed as JSON into a SignParam.
                        String signServer = RSAUtil.decryptPackets(result.getData().sign,
                                GlobalConstant.SERVER_RSA_PRIVATEKEY);
                        if (signServer != null) {
                            signServer = StringUtil.decode(signServer, "UTF-8");
                            if (Config.isDebug()) {
                                Log.d("alimarket-data",
                                        "CheckUpdateTask.success signServer-" + signServer + ","
                                                + Config.getChannel());
                            }
                            try {
                                ResponseWrapper.SignParam signInfo = (ResponseWrapper.SignParam) JsonProcessor
                                        .deserialize(
                                                signServer,
                                                ResponseWrapper.SignParam.getType());
                                if (signInfo != null) {
                                    // TextUtils.equals compares null-safely, so two null channels
                                    // count as equal; any other difference returns false.
                                    return TextUtils.equals(Config.getChannel(), signInfo.channelId);
                                }
                            } catch (JsonSyntaxException e) {
                                Log.w("alimarket-data",
                                        "CheckUpdateTask.success " + e.getStackTrace());
                            }
                        }
                    } catch (Exception e) {
                        Log.w("alimarket-data", "CheckUpdateTask.success ", e);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sends one package name to the download-times sync API and parses the reply only as
     * BaseResult. DataMgr queues it without the shared error listener.
     */
    public static class SyncDtimeTask extends AbsDataTask<BaseResult> {

        private static Type responseType;
        private static final String API_NAME = "mtop.yunos.tvasserver.syncapp.syncAppDownloadTimes";

        public SyncDtimeTask(String packageName, DataMgr.IDataRequestListener<BaseResult> l) {
            super(API_NAME, l);
            putParam("packageName", packageName);
        }

        @Override
        protected Type getResponseType() {
            if (responseType == null) {
                responseType = new TypeToken<BaseResult>() {
                }.getType();
            }
            return responseType;
        }
    }
}
