package sova.app.cache;

import android.util.LruCache;

/**
 * A small in-memory cache that drops its least recently used entries beyond maxSize.
 */
public class CacheCleaner<K, V> extends LruCache<K, V> {
    public CacheCleaner(int maxSize) {
        super(maxSize);
    }
}
