/*
 * Small helpers for HTTP requests: sequential request ids, a merged list of cookie keys, the
 * request body prefix, and the server clock. getServertime wraps getServerSystemTime and falls
 * back to the device clock whenever the server answer is missing or not positive.
 */
package com.yunos.tv.appstore.util;

import com.aliyun.base.net.http.Request;
import com.aliyun.base.net.http.Response;
import com.yunos.tv.appstore.GlobalConstant;
import com.yunos.tv.appstore.config.Config;
import com.yunos.tv.as.net.http.HttpConstant;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class HttpUtil {

    /**
     * Shared by all threads, starting at 1. getAndIncrement gives each caller a distinct id.
     */
    private static final AtomicInteger id = new AtomicInteger(1);

    public static int getId() {
        return id.getAndIncrement();
    }

    public static String[] getCookieKeys() {
        // A key present in both constant lists appears once, and the order of the returned array
        // is not defined.
        Set<String> cookieKeys = new HashSet<String>();
        for (String key : HttpConstant.DEFAULT_COOKIES) {
            cookieKeys.add(key);
        }
        for (String key : GlobalConstant.APPSTORE_COOKIES) {
            cookieKeys.add(key);
        }
        return cookieKeys.toArray(new String[0]);
    }

    public static String getRequestPrefix() {
        return "reqData=";
    }

    public static final String SERVER_URL = "http://api.example/openapi/v1/util/server/datetime/";
    /**
     * Returns seconds. An exception, or a server value of 0 or less, falls back to local time. For
     * example, a server value of 5500 ms gives 5.
     */
    public static long getServertime(){
        long nowTime = 0;
        try{
            nowTime = getServerSystemTime() / 1000;
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            if(nowTime <= 0){
                nowTime = System.currentTimeMillis() / 1000;
            }
        }
        return nowTime;
    }
    
    /**
     * Expects a JSON body whose "data" field is a number string in milliseconds. Every failure is
     * swallowed and gives 0, which the caller treats as missing.
     */
    public static long getServerSystemTime() {
          String server = Config.getServerUrl();
          // Uses the configured server base when there is one, otherwise the fixed URL.
          Request request = new Request(Request.HttpMethod.Get,
          server != null ? server + "/openapi/v1/util/server/datetime/" : SERVER_URL);
          String date = "";
          long time = 0;
          try {
              Response response = request.execute();
              date = response.getString();
              JSONObject jobj = new JSONObject(date);
              date = jobj.getString("data");
              time = Long.parseLong(date);
          } catch (Exception e) {
          }
          return time;
    }
}
