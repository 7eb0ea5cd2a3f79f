package com.yunos.tv.as.serialize.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON 序列化，基于 Gson
 */
public class JsonProcessor {

    private static final Gson GSON = new Gson();

    /**
     * 反序列化；格式错误时抛出 JsonSyntaxException
     */
    public static Object deserialize(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String serialize(Object obj) {
        return GSON.toJson(obj);
    }
}
