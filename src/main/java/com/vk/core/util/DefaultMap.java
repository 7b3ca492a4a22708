package com.vk.core.util;

import java.util.HashMap;

/**
 * A HashMap that answers a default value for keys it does not hold (get and the previous value of put).
 */
public class DefaultMap<K, V> extends HashMap<K, V> {
    private final V defaultValue;

    public DefaultMap(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key) {
        return containsKey(key) ? super.get(key) : defaultValue;
    }

    @Override
    public V put(K key, V value) {
        final boolean had = containsKey(key);
        final V previous = super.put(key, value);
        return had ? previous : defaultValue;
    }
}
