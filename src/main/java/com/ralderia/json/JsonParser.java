package com.ralderia.json;

import com.google.gson.Gson;

/**
 * Turns a JSON reply into an object of the given class; the JSON names match the field names.
 */
public class JsonParser {
    private static final Gson gson = new Gson();

    /**
     * Returns null for a null or empty reply; a malformed reply throws.
     */
    public static <T> T parse(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return parse(json, cls);
    }
}
