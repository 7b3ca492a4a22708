package com.vk.core.util;

/** Number helpers. */
public final class MathUtils {

    private MathUtils() {
    }

    /** value, kept within [min, max]. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** value, kept within [min, max]. */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
