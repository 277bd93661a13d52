package com.jalmetor.library.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JSONUtil {

    /**
     * Unlike JSONObject.optString, a missing key or a JSON null gives null rather than "" or "null".
     */
    public static String optString(JSONObject object, String key) {
        return optString(object, key, null);
    }

    public static String optString(JSONObject object, String key, String defaultValue) {
        return object == null || object.isNull(key) ? defaultValue : object.optString(key, defaultValue);
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /**
     * True when the key is missing, JSON null or an empty string.
     */
    public static boolean isNullOrEmpty(JSONObject object, String key) {
        return object == null || object.isNull(key) || object.optString(key).isEmpty();
    }

    /**
     * The values are taken as the array holds them; a null array gives an empty list. Raw, so
     * callers assign or cast it to the element type they expect.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List convertJSONArrayToList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0, length = array == null ? 0 : array.length(); i < length; i++) {
            list.add(array.opt(i));
        }
        return list;
    }
}
