package com.vk.mediastore;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * One photo or video of the device's media store (or a file picked elsewhere, with id -1).
 */
public class MediaStoreEntry {

    public final int id;
    @Nullable public final Uri uri;
    /** Seconds; 0 for a photo. */
    public final int duration;
    /** Milliseconds since the epoch. */
    public final long date;
    public boolean isVideo;
    /** The wall post this media came from, when it came from one. */
    public int postId;

    public MediaStoreEntry(int id, @Nullable Uri uri, int duration, long date) {
        this.id = id;
        this.uri = uri;
        this.duration = duration;
        this.date = date;
    }

    /** Without a location there is nothing to show or send. */
    public boolean isInvalid() {
        return uri == null;
    }

    /** A local file that is gone or empty. */
    public boolean isBroken() {
        if (isInvalid()) return true;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File f = new File(uri.getPath());
            return !f.exists() || f.length() == 0;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaStoreEntry)) return false;
        MediaStoreEntry e = (MediaStoreEntry) o;
        return uri != null ? uri.equals(e.uri) : e.uri == null && id == e.id;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : id;
    }
}
