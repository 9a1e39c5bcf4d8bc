package net.bsdlab.util;

import java.util.HashMap;

/**
 * Stand-in for net.bsdlab's map, which no registry serves: a HashMap that reads its values as
 * text or numbers.
 */
public class MapEx<K, V> extends HashMap<K, V> {
    public String getAsString(K key) {
        V value = get(key);
        return value == null ? null : value.toString();
    }

    public int getAsInt(K key, int defaultValue) {
        V value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }
}
