/*
 * Helpers that treat a null collection or map as empty, and a lookup in a null map as missing.
 */
package com.jalmetor.mask.util;

import java.util.Collection;
import java.util.Map;

public class CollectionsUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The mapped value, or the default when the key has none.
     */
    public static <K, V> V getValue(Map<K, V> map, K key, V defaultValue) {
        // A key mapped to null also yields the default, as does a null map.
        V value = map == null ? null : map.get(key);
        return value == null ? defaultValue : value;
    }
}
