/*
 * Static helpers for the stories screens: a menu-key release test, a short count label, filters
 * over lists of story containers, a lookup by id, and a pass that keeps only media albums whose
 * entries exist on disk and, for videos, can be played. Each filter builds and returns a new list
 * and leaves the given list unchanged. The album filter builds new album objects instead of
 * editing the ones passed in.
 */
package com.vk.stories.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.vk.core.files.FileUtils;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.media.MediaUtils;
import com.vk.mediastore.MediaAlbum;
import com.vk.mediastore.MediaStoreEntry;

import java.util.ArrayList;

public final class StoriesUtils {


    /**
     * Only the release of the menu key counts, so a press-and-release gesture is seen once instead
     * of on both ACTION_DOWN and ACTION_UP.
     */
    public static boolean isMenuKeyRelease(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();

        return keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_UP;
    }

    public static String formatCount(int count) {
        String result;
        if (count < 1000) {
            result = String.valueOf(count);
        } else if (count < 1000000) {
            float thousand = count / 1000f;
            int thousandInt = count / 1000;
            // A whole-number label is used when the fraction is under a tenth: 1050 gives 1.05 - 1
            // = 0.05, so "1k".
            if (thousand - thousandInt < 0.1) {
                result = thousandInt + "k";
            } else {
                // Subtracting 0.05 before %.1f rounds makes the label truncate instead of rounding
                // up: 1999 gives 1.949, so "1.9k", and 1234 gives 1.184, so "1.2k"; String.format
                // uses the default locale, so the decimal separator may be a comma.
                result = String.format("%.1fk", thousand - 0.05f);
            }
        } else {
            // A million or more follows the same rules with "m": 1250000 gives 1.25 - 0.05 = 1.2,
            // so "1.2m", while 3020000 gives "3m".
            float million = count / 1000000f;
            int millionInt = count / 1000000;
            if (million - millionInt < 0.1) {
                result = millionInt + "m";
            } else {
                result = String.format("%.1fm", million - 0.05f);
            }
        }
        return result;
    }

    @NonNull
    public static ArrayList<StoriesContainer> filterPrimary(@Nullable ArrayList<StoriesContainer> arrayList) {

        ArrayList<StoriesContainer> result = new ArrayList<>();

        // A null input yields an empty list.
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).isPrimary()) {
                    result.add(arrayList.get(i));
                }
            }

            // When no container is primary, all of them are returned instead, so the result is
            // empty only for a null or empty input.
            if (result.size() == 0) {
                result.addAll(arrayList);
            }
        }

        return result;
    }

    @NonNull
    public static ArrayList<StoriesContainer> filterActive(@Nullable ArrayList<StoriesContainer> arrayList) {

        ArrayList<StoriesContainer> result = new ArrayList<>();

        // Unlike filterPrimary there is no fallback: with no active container the result is empty.
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).isActive()) {
                    result.add(arrayList.get(i));
                }
            }
        }

        return result;
    }

    /**
     * Returns the first container whose id matches, or null when none does; stories must not be
     * null, since size() is called on it directly.
     */
    public static StoriesContainer findStoryById(ArrayList<StoriesContainer> stories, int id) {
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i).getId() == id) {
                return stories.get(i);
            }
        }

        return null;
    }



    // ========== MATERIALS =================================================================== //

    // FILTERING ALBUMS

    public static ArrayList<MediaAlbum> filterAlbumsWithEntries(ArrayList<MediaAlbum> albums) {
        // A null input gives an empty list, and albums left with no playable entries are dropped.
        final ArrayList<MediaAlbum> filtered = new ArrayList<>();
        if (albums == null) {
            return filtered;
        }

        for (MediaAlbum album : albums) {
            final ArrayList<MediaStoreEntry> entries = filterPlayableEntries(album.getEntries());

            if (!entries.isEmpty()) {
                // The new album keeps the id and name but carries only the kept entries, and its
                // cover is the first of them, so the cover is a file that passed the checks.
                final MediaAlbum albumSubst = new MediaAlbum(album.getId(), album.getName());
                albumSubst.setEntries(entries);
                albumSubst.setCover(entries.get(0));
                filtered.add(albumSubst);
            }
        }
        return filtered;
    }

    private static ArrayList<MediaStoreEntry> filterPlayableEntries(ArrayList<MediaStoreEntry> entries) {
        final ArrayList<MediaStoreEntry> result = new ArrayList<>();
        if (entries == null) {
            return result;
        }

        for (MediaStoreEntry entry : entries) {
            // Entries with no uri, or whose file is missing on disk, are skipped before any media
            // probing.
            if (entry == null || entry.uri == null ||!FileUtils.exists(entry.uri.getPath())) {
                continue; // ignore invalid
            }

            if (entry.isVideo) {
                String file = entry.uri.getPath();
                // A video is kept if its format is supported, if it plays as is, or if the path
                // getConvertedPath gives for it is playable; non-video entries pass on the
                // existence check alone.
                if (MediaUtils.isSupported(file) || MediaUtils.isPlayable(file) ||
                        MediaUtils.isPlayable(MediaUtils.getConvertedPath(file, true))) {
                    result.add(entry); // valid video file
                }
            } else {
                result.add(entry);
            }
        }
        return result;
    }
}
