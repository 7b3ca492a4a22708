package com.vk.stickers;

import android.content.res.Resources;

/**
 * Pixel sizes of stickers: in a chat message (size), in the keyboard grid, in the long-tap preview
 * and in pack icons, and the URL sizes asked from the server for them.
 */
public final class StickerGridConfig {

    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    /** Image sizes the server has: 64, 128, 256 and 512 px. */
    public static final int STICKER_SIZE = 256;
    public static final int ICON_SIZE = 70;

    /** A sticker in a message. */
    public static final int size = dp(128);
    /** A sticker on the details screen. */
    public static final int stickerSize = dp(96);
    /** The long-tap preview. */
    public static final int previewViewSize = dp(160);
    public static final int previewImageSize = urlSize(previewViewSize);
    /** A cell of the keyboard grid. */
    public static final int imageSize = urlSize(dp(64));
    public static final int iconSize = ICON_SIZE;
    public static final int landscapeSpanCount = 7;

    private StickerGridConfig() {
    }

    private static int dp(int dp) {
        return Math.round(dp * density);
    }

    /** The smallest server size not below px. */
    private static int urlSize(int px) {
        int[] sizes = {64, 128, 256, 512};
        for (int s : sizes) {
            if (s >= px) return s;
        }
        return 512;
    }
}
