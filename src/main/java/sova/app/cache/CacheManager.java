package sova.app.cache;

import android.content.Context;

import com.vk.core.util.AppContextHolder;

import java.io.File;

/**
 * The disk cache of played documents (gifs and their video previews), in the app's cache folder: a
 * document is kept under getKey(...) and shown from there the next time.
 */
public final class CacheManager {

    private static final long MAX_SIZE = 50L * 1024 * 1024;
    private static CacheManager instance;

    private final DiskCache cache;

    private CacheManager(File dir) {
        cache = new DiskCache(dir, MAX_SIZE);
    }

    /** The cache; null without an app context (it cannot have a folder then). */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            Context c = AppContextHolder.appContext;
            if (c == null) return null;
            instance = new CacheManager(new File(c.getCacheDir(), "docs"));
        }
        return instance;
    }

    /** Documents can be kept (the app has a cache folder). */
    public static boolean isEnabled() {
        return getInstance() != null;
    }

    /** The file name of a document: its owner, id and access key, and whether it was opened from a cached copy. */
    public static String getKey(int ownerId, int id, String accessKey, boolean fromCache) {
        return "doc" + ownerId + "_" + id + (accessKey != null && accessKey.length() > 0 ? "_" + accessKey : "") + (fromCache ? "_c" : "");
    }

    public DiskCache.Entry get(String key) {
        return cache.get(key);
    }

    public DiskCache.Editor edit(String key) {
        return cache.edit(key);
    }

    public long getMaxSize() {
        return cache.getMaxSize();
    }

    /**
     * Marks the kept files of document id as just used (so trimming drops others first); fromCache picks the
     * copies opened from a cached copy or the others.
     */
    public void updateEntry(int id, boolean fromCache) {
        File[] files = new File(AppContextHolder.appContext.getCacheDir(), "docs").listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".tmp") || name.endsWith("_c") != fromCache) continue;
            String[] parts = name.substring(3).split("_");
            if (parts.length > 1 && parts[1].equals(String.valueOf(id))) {
                cache.touch(name);
            }
        }
    }
}
