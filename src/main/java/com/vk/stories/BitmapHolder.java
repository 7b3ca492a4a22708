package com.vk.stories;

import android.graphics.Bitmap;

import com.vk.media.FrameSource;

/**
 * A fixed overlay for the video encoder (StoriesVideoEncoder): one bitmap for every frame, with the
 * mirrored flag of the video it goes on.
 */
public final class BitmapHolder extends FrameSource.BitmapConverter {
    private final Bitmap bitmap;
    private final boolean mirrored;

    public BitmapHolder(Bitmap bitmap, boolean mirrored) {
        this.bitmap = bitmap;
        this.mirrored = mirrored;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean hasAlpha() {
        return bitmap != null && bitmap.hasAlpha();
    }

    @Override
    public boolean isFlipped() {
        return mirrored;
    }
}
