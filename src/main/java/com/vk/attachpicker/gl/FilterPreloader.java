/*
 * Keeps a static map from a lookup image's name to its decoded bitmap. preload decodes on
 * AsyncTask's thread pool and stores the result under the name, getCached reads the map,
 * loadBitmap decodes a fresh copy, and clearCache recycles and empties everything. Access to the
 * map is synchronized on it, since worker threads and callers can reach it at once. Bitmaps
 * returned by getCached are recycled by clearCache, so they are usable only until then.
 */
package com.vk.attachpicker.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.apifilter.ApiFilterWrapper;
import com.vk.attachpicker.apifilter.FilterLoader;

import java.util.HashMap;

/**
 * Decodes filters' lookup images ahead of use (the pager preloads the neighbours of the filter
 * shown) and keeps them until the editor closes.
 */
public final class FilterPreloader {

    private static final HashMap<String, Bitmap> cache = new HashMap<>();

    private FilterPreloader() {
    }

    public static void preload(final ApiFilterWrapper filter) {
        // This check is not atomic with the later put, so two preloads of one filter can both
        // decode.
        if (filter == null || filter.preset == null || getCached(filter) != null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap lut = loadBitmap(filter);
                if (lut != null) {
                    synchronized (cache) {
                        // When another task stored this name first, that bitmap is kept and this
                        // one recycled.
                        if (!cache.containsKey(filter.preset.lut)) {
                            cache.put(filter.preset.lut, lut);
                            return;
                        }
                    }
                    lut.recycle();
                }
            }
        });
    }

    /** The preloaded lookup image, or null. */
    @Nullable
    public static Bitmap getCached(ApiFilterWrapper filter) {
        // A filter without a lut, such as the original, is never cached.
        if (filter == null || filter.preset == null || filter.preset.lut == null) {
            return null;
        }
        synchronized (cache) {
            return cache.get(filter.preset.lut);
        }
    }

    /** A new copy of the filter's lookup image (the caller recycles it); null without one. */
    @Nullable
    public static Bitmap loadBitmap(ApiFilterWrapper filter) {
        int id = filter == null || filter.preset == null ? -1 : FilterLoader.getResourceId(filter.preset.lut, -1, false);
        // getResourceId maps a missing resource to the -1 given, so any id at or below 0 means no
        // image.
        if (id <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded at its stored pixel size, not scaled for screen density, in full 32-bit colour.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(UiThread2.getContext().getResources(), id, options);
    }

    public static void clearCache() {
        synchronized (cache) {
            // Recycling frees each bitmap's pixels at once.
            for (Bitmap b : cache.values()) {
                b.recycle();
            }
            cache.clear();
        }
    }
}
