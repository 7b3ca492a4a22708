/*
 * Builds a selection on the MediaStore files table's media type column for the picker's mode.
 */
package com.vk.attachpicker;

import android.provider.MediaStore;

/**
 * The media store selection for a picker mode: 111 photos, 333 videos, 222 both.
 */
public final class AlbumQueries {

    private AlbumQueries() {
    }

    public static String forMediaType(int mediaType) {
        String images = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        String videos = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        switch (mediaType) {
            case 111:
                return images;
            case 333:
                return videos;
            default:
                // Any other mode, 222 included, matches both types; the parentheses keep the OR
                // together if the selection is joined to other conditions.
                return "(" + images + " OR " + videos + ")";
        }
    }
}
