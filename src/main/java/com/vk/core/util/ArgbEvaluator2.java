/*
 * Blends two packed ARGB colors channel by channel for animators; a single shared instance is
 * used.
 */
package com.vk.core.util;

import android.animation.TypeEvaluator;

public final class ArgbEvaluator2 implements TypeEvaluator {
    private static final ArgbEvaluator2 instance = new ArgbEvaluator2();

    public static ArgbEvaluator2 getInstance() {
        return instance;
    }

    /**
     * Each channel moves start + (int)(fraction × (end − start)). Blending 0xFF000000 toward
     * 0xFFFFFFFF at 0.5 leaves alpha at 255 and gives 127 for each color channel, so 0xFF7F7F7F.
     * Fractions outside 0..1, such as from overshoot, can push a channel past its 0..255 range.
     */
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // start color
        int a = (Integer) startValue;
        int a0 = (a >> 24) & 0xFF;
        int b = (a >> 16) & 0xFF;
        int c = (a >> 8) & 0xFF;
        int d = a & 0xFF;

        // end color
        a = (Integer) endValue;
        int a1 = (a >> 24) & 0xFF;
        int b1 = (a >> 16) & 0xFF;
        int c1 = (a >> 8) & 0xFF;
        int d1 = a & 0xFF;
        return (a0 + (int) (fraction * (a1 - a0))) << 24 |
                (b + (int) (fraction * (b1 - b))) << 16 |
                (c + (int) (fraction * (c1 - c))) << 8 |
                (d + (int) (fraction * (d1 - d)));
    }
}
