package com.zentalia.lpvr.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Gson 的统一入口。A plain Gson: null fields are left out and the output is compact, as the AVS
 * events rely on. Parsing returns null instead of throwing when the text is empty or not the
 * expected JSON, since callers also parse error bodies and check for null.
 */
public class GsonCore {
    /**
     * Gson instances are thread-safe, so this one serves every caller.
     */
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For generic targets such as lists, whose element type a Class cannot carry.
     */
    public static <T> T fromModelJson(String json, TypeToken<T> token) {
        try {
            return gson.fromJson(json, token.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
