/*
 * Wraps the security guard SDK for network requests. init runs the SDK initializer and copies the
 * server RSA key from the static data store into GlobalConstant. The key getters read app keys
 * from that store by index. getMtopKeySign has the secure signature component sign a map of
 * request fields. getMtopKeySign_TEST instead builds a signature locally, joining fields with
 * ampersands and hashing them with MD5 through encode. The getters and getMtopKeySign return null,
 * rather than throwing, when a component or value comes back null.
 */
package com.yunos.tv.appstore.net;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;
import com.yunos.tv.appstore.GlobalConstant;
import com.yunos.tv.as.lib.ALog;
import com.yunos.tv.as.lib.StringUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class SecurityBox {
    private static final String TAG = "SecurityBox";

    /**
     * Fixed device identifier written into the IMEI slot of the string built by
     * getMtopKeySign_TEST; IMSI below holds the same value.
     */
    public static final String IMEI = "D1C91C6EA9E79D50F209D8DCB1359D81";
    public static final String IMSI = "D1C91C6EA9E79D50F209D8DCB1359D81";

    /**
     * Extra-data key under which init looks up the server RSA key.
     */
    public static final String SERVER_RSA_KEYNAME = "server_rsa_key";

    /**
     * Separator placed between the fields of the locally built signing string.
     */
    private static final String SIGN_SPLIT_CHAR = "&";

    public static void init(ContextWrapper context) {
        IInitializeComponent init = SecurityGuardManager.getInitializer();
        init.initialize(context);

        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(context);
        if (sgMgr != null) {
            IStaticDataStoreComponent sdsComp = sgMgr.getStaticDataStoreComp();
            if (sdsComp != null) {
                // When the manager or component is null, this assignment is skipped and the global
                // keeps whatever it held before; a null from getExtraData is stored as is.
                String rsaKey = sdsComp.getExtraData(SERVER_RSA_KEYNAME);
                GlobalConstant.SERVER_RSA_PRIVATEKEY = rsaKey;
            }
        }

        // Failure is only logged, so code that reads SERVER_RSA_PRIVATEKEY after init can still
        // see a null or empty key.
        if (GlobalConstant.SERVER_RSA_PRIVATEKEY == null
                || GlobalConstant.SERVER_RSA_PRIVATEKEY.length() < 1) {
            Log.e(TAG, "init SERVER_RSA_PRIVATEKEY failed");
        }
    }

    public static String getAppMtopKey(Context cxt, boolean isTest) {
        ALog.d(TAG, "go to getAppMtopKey isTest=" + isTest);
        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(cxt);
        IStaticDataStoreComponent sdsComp = sgMgr.getStaticDataStoreComp();

        if (sdsComp != null) {
            ALog.d(TAG, "getStaticDataStoreComp success");
            // Slot 1 is read when isTest is true and slot 0 otherwise; getAppYunOSKey reads slot 0
            // as well.
            String appMtopKey = sdsComp.getAppKeyByIndex(isTest ? 1 : 0);

            ALog.d(TAG, "appMtopKey fetched");
            if (appMtopKey != null) {
                return appMtopKey;
            } else {
                ALog.d(TAG, "appMtopKey is null");
            }
        } else {

            ALog.d(TAG, "getStaticDataStoreComp failed");
        }

        return null;
    }

    public static String getAppYunOSKey(Context cxt) {
        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(cxt);
        IStaticDataStoreComponent sdsComp = sgMgr.getStaticDataStoreComp();
        if (sdsComp != null) {
            String appYunosKey = sdsComp.getAppKeyByIndex(0);
            if (appYunosKey != null) {
                ALog.d(TAG, "appYunosKey fetched");
                return appYunosKey;
            } else {
                ALog.d(TAG, "appYunosKey is null");
            }
        } else {
            ALog.d(TAG, "getAppYunOSKey getStaticDataStoreComp failed");
        }
        return null;
    }

    /**
     * Signs an mtop request through the security guard component; returns null on failure.
     */
    public static String getMtopKeySign(Context cxt, String mtopAppKey, String api, String ecode,
                                        String imei, String imsi, String data, String ver, String timeStamp) {
        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(cxt);
        ISecureSignatureComponent ssComp = sgMgr.getSecureSignatureComp();

        if (ssComp != null) {
            Log.d(TAG, "getSecureSignatureComp success");

            SecurityGuardParamContext sgc = new SecurityGuardParamContext();
            sgc.appKey = mtopAppKey;
            sgc.paramMap.put("API", api);
            sgc.paramMap.put("DATA", data);
            // ECODE is left out of the map when it is null or empty, while the other fields are
            // put as given.
            if (ecode != null && ecode.length() > 0) {
                sgc.paramMap.put("ECODE", ecode);
            }
            sgc.paramMap.put("IMSI", imsi);
            sgc.paramMap.put("IMEI", imei);
            sgc.paramMap.put("V", ver);
            sgc.paramMap.put("TIME", timeStamp);
            sgc.requestType = 3;

            String signData = ssComp.signRequest(sgc);

            if (signData != null) {
                return signData;

            } else {
                ALog.d(TAG, "getMtopKeySign failed");
            }
        } else {

            ALog.d(TAG, "getStaticDataStoreComp failed");
        }
        return null;
    }

    public static String getMtopKeySign_TEST(String api, String version, String appData, long serverTime) throws JSONException, Exception {
        // The joined text has eight fields. For example, api a, version 1.0 and serverTime 100
        // give key&hash&a&1.0&IMEI&IMSI&hash&100, where key is the literal first field and the two
        // hash parts are MD5 hex of the channel id and of appData. The whole string is then hashed
        // again.
        StringBuilder sb = new StringBuilder();
        sb.append("YOUR_MTOP_SIGN_KEY").append(SIGN_SPLIT_CHAR);
        sb.append(encode("4272")).append(SIGN_SPLIT_CHAR);  //channelid
        sb.append(api).append(SIGN_SPLIT_CHAR); // api
        sb.append(version).append(SIGN_SPLIT_CHAR); // version
        sb.append(SecurityBox.IMEI).append(SIGN_SPLIT_CHAR); // imei
        sb.append(SecurityBox.IMSI).append(SIGN_SPLIT_CHAR); // imsi
        // A null appData makes encode return null, which StringBuilder appends as the four letters
        // null.
        sb.append(encode(appData)).append(SIGN_SPLIT_CHAR); // data
        sb.append(serverTime); // 时间

        return encode(sb.toString());
    }

    /**
     * Hashes the UTF-8 bytes of source with MD5 and returns them as hex text through StringUtil;
     * returns null for null input or when encoding or hashing fails, printing the hashing error.
     */
    private static String encode(String source) {
        String result = null;
        if (null != source) {
            byte[] data = null;
            try {
                data = source.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            if (null != data) {
                try {
                    result = String.valueOf(StringUtil.encode2Hex(StringUtil
                            .encode2MD5(data)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
