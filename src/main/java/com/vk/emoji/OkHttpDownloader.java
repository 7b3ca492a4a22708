/*
 * Adapts OkHttp to Picasso's Downloader. load turns Picasso's network-policy flags into an OkHttp
 * CacheControl and runs the call synchronously. It then returns the body stream along with whether
 * the response came from the cache. createDefaultCache builds a disk cache sized from the volume
 * it sits on, and shutdown closes that cache.
 */
package com.vk.emoji;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class OkHttpDownloader implements Downloader {

    private final Call.Factory callFactory;
    private final Cache cache;

    /**
     * Aims for 2% of the volume, bounded to 5 MiB..50 MiB. For example, 1 GiB gives about 20 MiB,
     * while 100 MiB gives 2 MiB and is raised to 5 MiB. An IllegalArgumentException from StatFs
     * leaves the 5 MiB default.
     */
    private static long calculateDiskCacheSize(File dir) {
        long size = 5242880;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long blockCount = statFs.getBlockCount();
            long blockSize = statFs.getBlockSize();
            // Both factors are long, so large volumes do not overflow.
            long available = blockCount * blockSize;
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, 52428800), 5242880);
    }

    /**
     * Returns a default {@link Cache} instance using a
     * {@code picasso-cache} directory in app's cache dir
     */
    public static Cache createDefaultCache(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new Cache(dir, calculateDiskCacheSize(dir));
    }

    /**
     * Create a new downloader that uses the given {@link Call.Factory}.
     *
     * @param callFactory The {@link Call.Factory} used to execute network requests.
     * @param cache The disk {@link Cache}.
     */
    public OkHttpDownloader(Call.Factory callFactory, Cache cache) {
        this.callFactory = callFactory;
        this.cache = cache;
    }

    @Override
    public final Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // A policy of 0 sets no flags, so the request keeps OkHttp's default cache handling.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // FORCE_CACHE never uses the network; when nothing is cached, OkHttp answers 504,
                // which the status check below throws.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                // noCache skips reading the disk cache, and noStore stops the response being
                // written to it.
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }

        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        okhttp3.Response response = callFactory.newCall(builder.build()).execute();
        int responseCode = response.code();
        // Any status of 300 or above closes the body to release the connection, then throws with
        // the status line, policy and code.
        if (responseCode >= 300) {
            response.body().close();
            throw new ResponseException(responseCode + " " + response.message(), networkPolicy,
                    responseCode);
        }

        // OkHttp sets cacheResponse when the disk cache took part in the answer.
        boolean fromCache = response.cacheResponse() != null;

        ResponseBody responseBody = response.body();
        // contentLength is -1 when unknown; the caller owns the returned stream.
        return new Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    @Override
    public final void shutdown() {
        // cache may be null; an IOException from close is ignored.
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
