/*
 * Payload of a response: a numeric result code plus result and sign strings; SignParam is the
 * decrypted form of sign, and its getType gives the Gson Type to parse it with.
 */
package com.yunos.tv.appstore.net.obj;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 接口返回的 data 部分：结果码、加密的结果及签名
 */
public class ResponseWrapper {

    public int resultCode;

    /**
     * 结果，一般为加密后的 JSON 文本
     */
    public String result;

    /**
     * 签名，加密后的 {@link SignParam}
     */
    public String sign;

    public int getResultCode() {
        return resultCode;
    }

    /**
     * 签名解密后的内容
     */
    public static class SignParam {

        public String channelId;

        /**
         * The anonymous TypeToken subclass keeps the type at runtime, so Gson can build a
         * SignParam from JSON.
         */
        public static Type getType() {
            return new TypeToken<SignParam>() {
            }.getType();
        }
    }
}
