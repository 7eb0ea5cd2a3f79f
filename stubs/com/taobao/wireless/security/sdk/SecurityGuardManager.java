/*
 * Stand-in for the security guard SDK's manager (outside code, not served by any registry).
 * Its static data store hands out two test app keys and, as "server_rsa_key", the public half of
 * the test key pair whose private half the replacement server (stubs/replacement) encrypts its
 * results with. Its signer signs a request's fields with the test app secret; the replacement
 * server checks that signature the same way.
 */
package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class SecurityGuardManager {

    private static final String[] APP_KEYS = {"testappkey0", "testappkey1"};

    private static final String APP_SECRET = "testappsecret";

    private static final String SERVER_RSA_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqx/zzSErmCmh3bJyYi92Aqru5dtONBwNVYjVxtA2NOFyFzPl0sJ8EtMP01puaaB21Bhla5vtes8xCmfyC+yLWVB4Fw8VZe1+OHmumlvwyX+D0qBhkGMZm6wYknDh9TNDHWBm96Ys/9hrVUM1e6uS95qtdIAbN7JCUa14e5k9PVOIT0OZR9ePzp7j4xN4AiEHAFtvoxTempq2pmOtzV7b0PC0Ukq6ddW6t7LOwDg9fxaK+TKZucbKkaN5dvcUjIe5F+hpF7YipAjc2orImoLali/JnVbLb8svz33W8BjBVT+w2LtCAClj5FSPH0ubhXzRYatmbOvMBjfTeQJdRCXI7wIDAQAB";

    private static final SecurityGuardManager INSTANCE = new SecurityGuardManager();

    private static final IInitializeComponent INITIALIZER = new IInitializeComponent() {
        @Override
        public int initialize(Context context) {
            return 0;
        }
    };

    private final IStaticDataStoreComponent staticDataStore = new IStaticDataStoreComponent() {
        @Override
        public String getAppKeyByIndex(int index) {
            return index >= 0 && index < APP_KEYS.length ? APP_KEYS[index] : null;
        }

        @Override
        public String getExtraData(String key) {
            return "server_rsa_key".equals(key) ? SERVER_RSA_KEY : null;
        }
    };

    /**
     * md5hex(secret&appKey&API&V&IMEI&IMSI&md5hex(DATA)&TIME); null for an unknown app key.
     */
    private final ISecureSignatureComponent signer = new ISecureSignatureComponent() {
        @Override
        public String signRequest(SecurityGuardParamContext ctx) {
            if (ctx == null || !(APP_KEYS[0].equals(ctx.appKey) || APP_KEYS[1].equals(ctx.appKey))) {
                return null;
            }
            String data = ctx.paramMap.get("DATA");
            return md5Hex(APP_SECRET + "&" + ctx.appKey + "&" + ctx.paramMap.get("API") + "&"
                    + ctx.paramMap.get("V") + "&" + ctx.paramMap.get("IMEI") + "&" + ctx.paramMap.get("IMSI") + "&"
                    + md5Hex(data == null ? "" : data) + "&" + ctx.paramMap.get("TIME"));
        }
    };

    public static IInitializeComponent getInitializer() {
        return INITIALIZER;
    }

    public static SecurityGuardManager getInstance(Context context) {
        return INSTANCE;
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return staticDataStore;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return signer;
    }

    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
