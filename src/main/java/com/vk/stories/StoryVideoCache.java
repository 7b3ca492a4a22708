/*
 * Caches story videos through a local HTTP proxy capped at 10 files and 50 MB in the app's vcache
 * directory. resolveVideoUrl gives players the proxy URL when storage write permission is granted,
 * else the direct URL. preloadVideo streams a whole video through the same proxy on a network
 * executor so later playback finds it cached.
 */
package com.vk.stories;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.danikula.videocache.HttpProxyCacheServer;
import com.vk.core.files.FileUtils;
import com.vk.core.network.Network;
import com.vk.core.thread.ThreadPools;
import com.vk.dto.stories.model.StoryEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.Request;
import okhttp3.Response;

import okio.Okio;

import sova.x.VKApplication;

public class StoryVideoCache {
    private static final String TAG = "j";

    private static HttpProxyCacheServer videoCache =
            new HttpProxyCacheServer.Builder(VKApplication.appContext)
                    .cacheDirectory(FileUtils.getSubDir(FileUtils.getAppDir(), "vcache"))
                    .maxCacheFilesCount(10)
                    .maxCacheSize(50_000_000L)
                    .build();

    private static final Executor downloadExecutor = ThreadPools.networkExecutor;
    private static final Executor prefetchExecutor = ThreadPools.asyncTaskExecutor;

    /**
     * Entries with a preload queued or running; duplicate detection relies on StoryEntry's equals
     * and hashCode.
     */
    private static final Set<StoryEntry> pendingEntries = Collections
            .synchronizedSet(new HashSet<StoryEntry>());

    public interface VideoUrlCallback {
        void onResult(String videoUrl);
    }

    public static void resolveVideoUrl(final Context context,
                                       final StoryEntry entry, final VideoUrlCallback callback) {
        prefetchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = entry.getVideoUrl();
                if (ContextCompat
                        .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    url = videoCache.getProxyUrl(url);
                }
                // This runs on the prefetch executor, so the callback is invoked on that thread
                // rather than the caller's.
                callback.onResult(url);
            }
        });
    }

    public static void preloadVideo(final StoryEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.getVideoUrl())) {
            return;
        }
        // An entry already queued is not queued again.
        if (pendingEntries.contains(entry)) {
            return;
        }
        pendingEntries.add(entry);
        final String url = entry.getVideoUrl();
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Already cached videos are skipped; the outer finally still clears the
                    // pending mark.
                    if (videoCache.isCached(url)) {
                        return;
                    }

                    Response response = null;
                    try {
                        String cacheUrl = videoCache.getProxyUrl(url);

                        // reading the whole body through the proxy stores the video in the cache
                        Request request = new Request.Builder().url(cacheUrl).build();
                        response = Network.getClient().newCall(request).execute();
                        response.body().source().readAll(Okio.blackhole());
                    } catch (Exception e) {
                        // a failed download only leaves the video uncached
                    } finally {
                        // Closing releases the connection whether the body was read fully or the
                        // read failed.
                        if (response != null) {
                            response.close();
                        }
                    }
                } finally {
                    // Removing in finally lets the entry be preloaded again after a success, a
                    // skip or a failure.
                    pendingEntries.remove(entry);
                }
            }
        });
    }
}
