/*
 * Keeps a cover's URLs keyed by width in a SparseArray, filled from the API's photo_ keys or from
 * a Serializer stream, and getUrl picks one for a wanted width. Serialization writes width,
 * height, the entry count and then each width and URL pair, and CREATOR reads them back in that
 * order.
 */
package com.vk.dto.music;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.core.serialize.Serializer;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A cover image in several widths: urls maps a width to the URL of that size.
 */
public final class Thumb extends Serializer.StreamParcelableAdapter {

    public final int width;
    public final int height;
    private final SparseArray<String> urls;

    public Thumb(int width, int height, SparseArray<String> urls) {
        this.width = width;
        this.height = height;
        this.urls = urls;
    }

    /** The API's thumb object: width, height and photo_&lt;width&gt; URLs. */
    public Thumb(JSONObject json) {
        this(json.optInt("width"), json.optInt("height"), new SparseArray<String>());
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("photo_")) {
                try {
                    // The six characters of the photo_ prefix are cut off, so photo_300 is stored
                    // under 300; a key with a non-numeric suffix is skipped.
                    urls.put(Integer.parseInt(key.substring(6)), json.optString(key));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /** The smallest URL at least width wide, else the widest there is; null when there is none. */
    @Nullable
    public String getUrl(int width) {
        if (urls.size() == 0) return null;
        // SparseArray keeps its keys ascending, so the first key at least width is the smallest
        // that fits. With keys 68, 135 and 270, width 100 gives 135, and width 600 falls through
        // to 270.
        for (int i = 0; i < urls.size(); i++) {
            if (urls.keyAt(i) >= width) return urls.valueAt(i);
        }
        return urls.valueAt(urls.size() - 1);
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(width);
        s.writeInt(height);
        s.writeInt(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            s.writeInt(urls.keyAt(i));
            s.writeString(urls.valueAt(i));
        }
    }

    public static final Serializer.Creator<Thumb> CREATOR = new Serializer.CreatorAdapter<Thumb>() {
        @Override
        public Thumb createFromSerializer(Serializer s) {
            int w = s.readInt();
            int h = s.readInt();
            int n = s.readInt();
            // Presized to the count just read.
            SparseArray<String> urls = new SparseArray<>(n);
            for (int i = 0; i < n; i++) {
                urls.put(s.readInt(), s.readString());
            }
            return new Thumb(w, h, urls);
        }

        @Override
        public Thumb[] newArray(int size) {
            return new Thumb[size];
        }
    };
}
