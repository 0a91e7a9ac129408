/*
 * Emptiness checks for collections, arrays and JSON arrays that treat null the same as empty, so
 * callers skip a separate null test. The isNotEmpty forms are exact negations.
 */
package com.miui.zeus.utils;

import org.json.JSONArray;

import java.util.Collection;

/**
 * Null-safe emptiness checks.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * This uses JSONArray.length(), since JSONArray is not a Collection.
     */
    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(JSONArray array) {
        return !isEmpty(array);
    }
}
