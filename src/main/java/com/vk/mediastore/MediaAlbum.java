/*
 * Holds the entries of one media-store bucket along with a cover entry that, once set, survives
 * later calls to setEntries.
 */
package com.vk.mediastore;

import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * A bucket (folder) of the media store with its entries, newest first; the cover is the first.
 */
public class MediaAlbum {

    public final int id;
    private final String name;
    private ArrayList<MediaStoreEntry> entries = new ArrayList<>();
    /**
     * The cover is null until setCover() is called or a non-empty list is passed to setEntries().
     */
    @Nullable private MediaStoreEntry cover;

    public MediaAlbum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public ArrayList<MediaStoreEntry> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<MediaStoreEntry> entries) {
        this.entries = entries;
        // The first entry becomes the cover only when there is none yet, an empty list leaves it
        // null, and a null list throws.
        if (cover == null && !entries.isEmpty()) {
            cover = entries.get(0);
        }
    }

    public int getCount() {
        return entries.size();
    }

    @Nullable
    public MediaStoreEntry getCover() {
        return cover;
    }

    public void setCover(@Nullable MediaStoreEntry cover) {
        this.cover = cover;
    }
}
