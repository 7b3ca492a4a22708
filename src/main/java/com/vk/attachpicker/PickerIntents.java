/*
 * Host activities own one instance and give it to their screens through Provider. Every change to
 * the selection (select, insert, toggle, rejectEntry, clearSelection) goes through an add or the
 * private remove. Each change then tells the entry listener first, the count listener next and the
 * selection listener last. createIntent and the static builders pack Uris with a parallel array of
 * video flags in one bundle.
 */
package com.vk.attachpicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.mediastore.MediaStoreEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker's selection (the media entries chosen, in order, up to maxCount) and the result
 * intents it hands back: extra "result_attachments" holding "result_files" (Uris) and
 * "result_video_flags" (one flag per file).
 */
public final class PickerIntents {

    /** Implemented by a host activity that keeps the selection for its picker screens. */
    public interface Provider {
        PickerIntents getPickerIntents();
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    public interface EntryListener {
        /**
         * index is the sourceIndex given to select or the position given to insert; toggle gives
         * -1.
         */
        void onEntrySelected(int index, MediaStoreEntry entry);

        void onEntryDeselected(MediaStoreEntry entry);
    }

    public interface OnSelectionChangedListener {
        /**
         * sourceIndex is -1 after a removal or a toggle.
         */
        void onSelectionChanged(int sourceIndex);
    }

    /** Drops a second tap that comes within 400 ms of the first. */
    public static final class ClickGuard {
        /**
         * -1 means never activated, so isActive() is false before the first tap.
         */
        private long activatedAt = -1;

        public boolean isActive() {
            // E.g. activated at 1000 ms: still active at 1399, no longer at 1400.
            return activatedAt >= 0 && SystemClock.uptimeMillis() - activatedAt < 400;
        }

        public void activate() {
            activatedAt = SystemClock.uptimeMillis();
        }
    }

    /**
     * Static, so one guard serves all pickers in the process.
     */
    public static final ClickGuard clickGuard = new ClickGuard();

    private final ArrayList<MediaStoreEntry> selected = new ArrayList<>();
    /**
     * No limit unless a host sets one.
     */
    private int maxCount = Integer.MAX_VALUE;
    @Nullable private CountListener countListener;
    @Nullable private EntryListener entryListener;
    @Nullable private OnSelectionChangedListener selectionChangedListener;

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setCountListener(@Nullable CountListener l) {
        countListener = l;
    }

    public void setEntryListener(@Nullable EntryListener l) {
        entryListener = l;
    }

    public void setOnSelectionChangedListener(@Nullable OnSelectionChangedListener l) {
        selectionChangedListener = l;
    }

    public int getCount() {
        return selected.size();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    @NonNull
    public List<MediaStoreEntry> getSelected() {
        // A copy, so changing it does not touch the selection.
        return new ArrayList<>(selected);
    }

    public boolean isSelected(MediaStoreEntry entry) {
        return selected.contains(entry);
    }

    /** Adds the entry chosen at sourceIndex of its list; does nothing when full or present. */
    public void select(int sourceIndex, MediaStoreEntry entry) {
        // Nothing is notified when the entry is turned away here.
        if (selected.contains(entry) || selected.size() >= maxCount) {
            return;
        }
        selected.add(entry);
        if (entryListener != null) entryListener.onEntrySelected(sourceIndex, entry);
        changed(sourceIndex);
    }

    /** Puts the entry at position of the selection (a photo just taken goes first). */
    public void insert(int position, MediaStoreEntry entry) {
        if (selected.contains(entry) || selected.size() >= maxCount) {
            return;
        }
        // A position past the end appends, e.g. position 5 with 2 selected adds at index 2;
        // listeners still get the position that was asked for.
        selected.add(Math.min(position, selected.size()), entry);
        if (entryListener != null) entryListener.onEntrySelected(position, entry);
        changed(position);
    }

    public void toggle(MediaStoreEntry entry) {
        if (selected.contains(entry)) {
            remove(entry);
        } else {
            // toggle has no source position, so it passes -1.
            select(-1, entry);
        }
    }

    /** Takes back an entry that a listener found over the limit. */
    public void rejectEntry(MediaStoreEntry entry) {
        remove(entry);
    }

    public void clearSelection() {
        // Iterates over a copy because remove changes the list; each removal notifies on its own,
        // so 3 entries give counts 2, 1, 0.
        for (MediaStoreEntry e : new ArrayList<>(selected)) {
            remove(e);
        }
    }

    private void remove(MediaStoreEntry entry) {
        // Listeners hear nothing when the entry was not selected.
        if (selected.remove(entry)) {
            if (entryListener != null) entryListener.onEntryDeselected(entry);
            changed(-1);
        }
    }

    private void changed(int sourceIndex) {
        // The count is read after the change, so it already includes or excludes the entry.
        if (countListener != null) countListener.onCountChanged(selected.size());
        if (selectionChangedListener != null) selectionChangedListener.onSelectionChanged(sourceIndex);
    }

    /** The result for the whole selection. */
    @NonNull
    public Intent createIntent() {
        ArrayList<Uri> uris = new ArrayList<>(selected.size());
        // The flags line up with the Uris by index.
        boolean[] videos = new boolean[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            uris.add(selected.get(i).uri);
            videos[i] = selected.get(i).isVideo;
        }
        return result(uris, videos);
    }

    @NonNull
    public static Intent createIntent(@NonNull MediaStoreEntry entry) {
        return single(entry.uri, entry.isVideo);
    }

    @NonNull
    public static Intent createPhotoIntent(@NonNull File file) {
        return single(Uri.fromFile(file), false);
    }

    @NonNull
    public static Intent createVideoIntent(@NonNull Uri uri) {
        return single(uri, true);
    }

    private static Intent single(Uri uri, boolean video) {
        ArrayList<Uri> uris = new ArrayList<>(1);
        uris.add(uri);
        return result(uris, new boolean[]{video});
    }

    /**
     * The Uris and flags sit in a bundle of their own, under one extra.
     */
    private static Intent result(ArrayList<Uri> uris, boolean[] videos) {
        Bundle b = new Bundle();
        b.putParcelableArrayList("result_files", uris);
        b.putBooleanArray("result_video_flags", videos);
        return new Intent().putExtra("result_attachments", b);
    }
}
