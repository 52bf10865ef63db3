package com.seltalia.library.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Gson 封装：解析失败返回 null
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T parseJson(String json, Class<T> clazz) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
