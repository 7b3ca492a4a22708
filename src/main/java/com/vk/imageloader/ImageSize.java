package com.vk.imageloader;

import android.content.res.Resources;

/** The size, in pixels, an image is asked for and decoded at. */
public enum ImageSize {
    VERY_SMALL(100), SMALL(200), MID(400), BIG(800), VERY_BIG(1600),
    SIZE_28DP(dp(28)), SIZE_56DP(dp(56)), SIZE_160DP(dp(160));

    private final int size;

    ImageSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    private static int dp(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
