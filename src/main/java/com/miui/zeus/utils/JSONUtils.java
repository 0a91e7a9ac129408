/*
 * Typed lookup of one JSON field that tolerates null and falls back to a default.
 */
package com.miui.zeus.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONUtils {
    private JSONUtils() {
    }

    /**
     * The value at key as type (String, JSONObject, JSONArray, a number or boolean, boxed or
     * primitive); defaultValue when it is absent or of another kind.
     */
    @SuppressWarnings("unchecked")
    public static <T> T optInfoFromJsonObject(String key, JSONObject json, T defaultValue, Class<T> type) {
        // A null key or object, a missing key, or an explicit JSON null all yield the default.
        if (json == null || key == null || json.isNull(key)) {
            return defaultValue;
        }
        Object value;
        if (type == String.class) {
            // optString turns any present value into text, so the String type never falls back to
            // the default once the key holds a non-null value.
            value = json.optString(key);
        } else if (type == JSONObject.class) {
            value = json.optJSONObject(key);
        } else if (type == JSONArray.class) {
            value = json.optJSONArray(key);
        } else if (type == Integer.class || type == int.class) {
            // The numeric and boolean opt methods return 0, 0L, NaN or false rather than null when
            // the value can't be converted. For example, {"n":"abc"} read as Integer gives 0, not
            // defaultValue.
            value = json.optInt(key);
        } else if (type == Long.class || type == long.class) {
            value = json.optLong(key);
        } else if (type == Double.class || type == double.class) {
            value = json.optDouble(key);
        } else if (type == Boolean.class || type == boolean.class) {
            value = json.optBoolean(key);
        } else {
            // Any other type is returned only when the stored value is already an instance of it.
            value = type.isInstance(json.opt(key)) ? json.opt(key) : null;
        }
        return value == null ? defaultValue : (T) value;
    }
}
