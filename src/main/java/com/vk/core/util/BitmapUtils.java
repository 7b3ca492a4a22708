/*
 * Bitmap helpers that tolerate null inputs.
 */
package com.vk.core.util;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.vk.core.files.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Various utils for Bitmap class
 */
public final class BitmapUtils {
    /**
     * Returns width over height, or 1 for a null or recycled bitmap. A 1920×1080 bitmap gives
     * about 1.78.
     */
    public static float aspectRatio(Bitmap bitmap) {
        float aspectRatio = 1.f;
        if (bitmap != null && !bitmap.isRecycled()) {
            aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        }
        return aspectRatio;
    }

    /**
     * Writes the bitmap as PNG and returns the file, or null if either argument is null or the
     * file cannot be opened. PNG is lossless, so the quality value 95 has no effect. The stream is
     * closed in every case.
     */
    @Nullable
    public static File saveAsPng(@Nullable Bitmap bmp, @Nullable File output) {
        if (bmp == null) {
            return null;
        }

        if (output == null) {
            return null;
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(output);
            bmp.compress(Bitmap.CompressFormat.PNG, 95, stream);
            return output;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            FileUtils.StreamUtils.closeQuietly(stream);
        }
    }
}
