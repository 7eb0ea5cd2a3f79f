/*
 * Collects the parameters of one server request and serializes them into JSON text with three
 * parts: a system block, the caller's params and callBackData. The system block is one
 * SystemParams object built on first use and shared by every request, while params and
 * callBackData are fresh per instance. buildParams produces the full text, and getCacheKey returns
 * params alone as text.
 */
package com.yunos.tv.appstore.net.obj;

import android.os.Build;

import com.yunos.tv.appstore.business.util.SystemUtil;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.as.serialize.json.JsonProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求通用参数
 */
public class CommonRequest {
    private SystemParams system;
    private JSONObject params;
    private JSONObject callBackData;
    /**
     * Created lazily in getParams and then shared, so a SystemParams setter call changes the
     * system block of every request built afterwards.
     */
    private static SystemParams sInstance;

    public CommonRequest() {
        callBackData = new JSONObject();
        system = getParams();
        params = new JSONObject();
    }

    /**
     * A JSONException from put is printed and the parameter is not stored; a put with an existing
     * key replaces its value.
     */
    public void putParam(String key, Object obj) {
        try {
            params.put(key, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the key is absent, because JSONObject.getString throws and the
     * exception is caught here.
     */
    public String getString(String key) {
        String value = "";
        try {
            value = params.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * params and callBackData are put as JSON strings, not nested objects, so the receiver has to
     * parse them a second time; each put has its own try, so one failure drops only that part.
     */
    public String buildParams() {
        JSONObject root = new JSONObject();
        try {
            root.put("system", JsonProcessor.serialize(system));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            root.put("params", params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            root.put("callBackData", callBackData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    /**
     * Depends only on params, so two requests with equal params share a key whatever their
     * callBackData.
     */
    public String getCacheKey() {
        return params.toString();
    }

    /**
     * Synchronized, so two threads cannot each create an instance on first use.
     */
    private static synchronized SystemParams getParams() {
        if (sInstance == null) {
            sInstance = new SystemParams();
            sInstance.uuid = SystemUtil.getUuid();
            sInstance.modelType = Build.MODEL;
            sInstance.clientVersion = String.valueOf(SystemUtil.getVersionCode());
            sInstance.clientType = "AppMarket";
            sInstance.channelId = Config.getChannel();
        }
        return sInstance;
    }

    public static class SystemParams {
        private String uuid;
        private String modelType;
        private String clientVersion;
        private String clientType;
        private String channelId = Config.getChannel();


        public String getUuid() {
            return uuid;
        }


        public void setUuid(String uuid) {
            this.uuid = uuid;
        }


        public String getModelType() {
            return modelType;
        }


        public void setModelType(String modelType) {
            this.modelType = modelType;
        }


        public String getClientVersion() {
            return clientVersion;
        }


        public void setClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
        }


        public String getClientType() {
            return clientType;
        }


        public void setClientType(String clientType) {
            this.clientType = clientType;
        }


        public String getChannelId() {
            return channelId;
        }


        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

    }
}
