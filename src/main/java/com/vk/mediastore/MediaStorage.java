/*
 * Queries the external media store on a single background thread and builds the list of albums.
 * The album list is then handed to the callback on the main thread. Each full load replaces the
 * cached list for its mediaType key, and the synchronized getters read those lists from the cache.
 * A time-limited load uses the same query with an extra date condition and leaves the cache
 * unchanged.
 */
package com.vk.mediastore;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.core.util.AppContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sova.x.R;

/**
 * Reads the device's photos and videos from the media store, newest first, into albums: first one
 * with everything, then one per bucket. The last full load of each picker mode (111 photos, 333
 * videos, 222 both) is kept for the next screen.
 */
public final class MediaStorage {

    public interface AlbumsCallback {
        void onAlbumsLoaded(ArrayList<MediaAlbum> albums);
    }

    /**
     * With one thread, loads run one at a time in the order they were called, so the cache holds
     * the list of whichever load for a key finishes last.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The cache is keyed by the mediaType each caller passes, and every access to it is
     * synchronized on the class.
     */
    private static final SparseArray<ArrayList<MediaAlbum>> cache = new SparseArray<>();

    private MediaStorage() {
    }

    @Nullable
    public static synchronized ArrayList<MediaAlbum> getImageAlbums() {
        return cache.get(111);
    }

    @Nullable
    public static synchronized ArrayList<MediaAlbum> getVideoAlbums() {
        return cache.get(333);
    }

    @Nullable
    public static synchronized ArrayList<MediaAlbum> getAllAlbums() {
        return cache.get(222);
    }

    /**
     * Loads in the background and answers on the main thread. With lastNMillis above 0 only media
     * added in that time is read, and the result is not kept.
     */
    public static void loadAlbums(final int mediaType, final String selection, final long lastNMillis, final AlbumsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MediaAlbum> albums = query(AppContextHolder.appContext, selection, lastNMillis);
                // Only full loads replace the cache, so a recent-media load cannot overwrite the
                // complete album list.
                if (lastNMillis <= 0) {
                    synchronized (MediaStorage.class) {
                        cache.put(mediaType, albums);
                    }
                }
                // The callback runs on the main thread even when the list is empty because of an
                // error or missing media.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAlbumsLoaded(albums);
                    }
                });
            }
        });
    }

    static ArrayList<MediaAlbum> query(Context context, String selection, long lastNMillis) {
        ArrayList<MediaAlbum> albums = new ArrayList<>();
        ArrayList<MediaStoreEntry> all = new ArrayList<>();
        SparseArray<MediaAlbum> buckets = new SparseArray<>();
        String where = selection;
        String[] args = null;
        if (lastNMillis > 0) {
            where = "(" + selection + ") AND " + MediaStore.MediaColumns.DATE_ADDED + ">=?";
            // DATE_ADDED is in seconds, so for a lastNMillis of 86400000 the bound is (now −
            // 86400000) / 1000.
            args = new String[]{String.valueOf((System.currentTimeMillis() - lastNMillis) / 1000)};
        }
        // The cursor reads these columns by index (0 through 6), so the order here has to match
        // those reads.
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                "bucket_id",
                "bucket_display_name",
                "duration",
                MediaStore.MediaColumns.DATA
        };
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor c = null;
        try {
            c = context.getContentResolver().query(files, projection, where, args,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    boolean video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // the file itself where the store names it: the pickers' callers read and check the file by its path
                    String path = c.getString(6);
                    // The duration in ms is turned into whole seconds, so 12500 becomes 12, and
                    // DATE_ADDED in seconds is turned into ms.
                    MediaStoreEntry entry = new MediaStoreEntry(id, path != null ? Uri.fromFile(new File(path)) : ContentUris.withAppendedId(base, id),
                            video ? (int) (c.getLong(5) / 1000) : 0, c.getLong(2) * 1000L);
                    entry.isVideo = video;
                    all.add(entry);
                    // Rows arrive newest first, so the first entry added to each bucket's album is
                    // its newest one.
                    int bucketId = c.getInt(3);
                    MediaAlbum album = buckets.get(bucketId);
                    if (album == null) {
                        album = new MediaAlbum(bucketId, c.getString(4));
                        buckets.put(bucketId, album);
                    }
                    // Each entry goes both into the all-media list and into its bucket's album,
                    // and both lists keep the newest-first order.
                    album.getEntries().add(entry);
                }
            }
        } catch (RuntimeException e) {
            // No permission or no media store: nothing to show.
        } finally {
            // On a failure partway through, the rows read before it are kept, and the cursor is
            // closed either way.
            if (c != null) c.close();
        }
        // When no media is found, the result is an empty list with no all-media album.
        if (all.isEmpty()) {
            return albums;
        }
        // The all-media album uses id 0 and becomes the first element, and setEntries() makes its
        // newest entry the cover.
        MediaAlbum everything = new MediaAlbum(0, context.getString(R.string.all_photos));
        everything.setEntries(all);
        albums.add(everything);
        // A SparseArray iterates by ascending key, so the buckets follow in bucket-id order rather
        // than by recency.
        for (int i = 0; i < buckets.size(); i++) {
            MediaAlbum a = buckets.valueAt(i);
            // Every bucket album holds at least one entry, because albums are only created while
            // adding an entry, so get(0) is its newest.
            a.setCover(a.getEntries().get(0));
            albums.add(a);
        }
        return albums;
    }
}
