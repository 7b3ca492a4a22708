/*
 * Color arithmetic on packed ARGB ints: blending, darkening in HSV, choosing black or white text,
 * and replacing alpha.
 */
package com.vk.core.util;

import android.graphics.Color;
import android.support.annotation.ColorInt;

public final class ColorUtils2 {

    /**
     * The luminance cutoff is public and static, so changing it affects every later call to
     * contrastingTextColor.
     */
    public static float luminanceThreshold = 0.75f;

    /**
     * Weighted mix where alpha 0 gives color1 and 1 gives color2. Red 200 and 100 at 0.25 gives
     * 200 × 0.75 + 100 × 0.25 = 175.
     */
    public static int blendColors(int color1, int color2, float alpha) {
        final float inverseAlpha = 1.0f - alpha;

        int r = (int) ((Color.red(color1) * inverseAlpha)
                + (Color.red(color2) * alpha));
        int g = (int) ((Color.green(color1) * inverseAlpha)
                + (Color.green(color2) * alpha));
        int b = (int) ((Color.blue(color1) * inverseAlpha)
                + (Color.blue(color2) * alpha));
        int a = (int) ((Color.alpha(color1) * inverseAlpha)
                + (Color.alpha(color2) * alpha));
        return Color.argb(a, r, g, b);
    }

    @ColorInt
    public static int darken(@ColorInt int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only brightness. A fraction of 0.5 halves it, and values above 1 can push it past
        // the HSV range.
        hsv[2] *= fraction; //  value component
        return Color.HSVToColor(hsv);
    }

    public static int contrastingTextColor(int color) {
        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);

        // Relative luminance from weighted channels. Pure red scores 0.21, below 0.75, so it gets
        // white text; yellow scores 0.93 and gets black.
        return (0.2126f * (red / 255.0f) +
                0.7152f * (green / 255.0f) +
                0.0722f * (blue / 255.0f)) < luminanceThreshold ?
                Color.WHITE : Color.BLACK;
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps RGB and puts alpha in the top byte. Alpha 0x80 on 0xFF123456 gives 0x80123456.
        // Only alpha values 0..255 fit.
        return color & 0x00ffffff | alpha << 24;
    }
}
