/*
 * Static helpers that turn Android measure specs into concrete sizes and build specs from sizes.
 * resolveSize picks a final size from a spec and min, max and desired sizes, getAvailableSize
 * gives the room left after padding, and the make methods clamp a size into a valid spec.
 */
package com.vk.im.ui.views;

import android.view.View;

public final class MeasureSpecUtils {
    public static int resolveSize(int spec, int minSize, int maxSize, int desiredSize) {
        int specSize;
        final int specMode = View.MeasureSpec.getMode(spec);
        final int rawSize = View.MeasureSpec.getSize(spec);
        if (specMode == View.MeasureSpec.EXACTLY) {
            specSize = rawSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            // An at-most limit below minSize or desiredSize wins outright; otherwise desired is
            // clamped into [minSize, maxSize], e.g. limit 500, min 100, max 300, desired 400 gives
            // 300.
            if (rawSize < minSize || rawSize < desiredSize) {
                specSize = rawSize;
            } else {
                specSize = Math.min(desiredSize, maxSize);
                specSize = Math.max(minSize, specSize);
            }
        } else if (specMode == View.MeasureSpec.UNSPECIFIED) {
            if (desiredSize < minSize) {
                specSize = minSize;
            } else if (desiredSize > maxSize) {
                specSize = maxSize;
            } else {
                specSize = desiredSize;
            }
        } else {
            throw new IllegalArgumentException("Unknown specMode: " + specMode);
        }
        return specSize;
    }

    public static int makeExactSpec(int size) {
        // 1073741823 is the largest value the 30 size bits of a measure spec can hold, so negative
        // or huge sizes never spill into the mode bits.
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, Math.min(size, 1073741823)),
                View.MeasureSpec.EXACTLY);
    }

    public static int makeAtMostSpec(int size) {
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, Math.min(size, 1073741823)),
                View.MeasureSpec.AT_MOST);
    }

    public static int getAvailableSize(int spec, int minSize, int maxSize, int padding) {
        int availableSize;
        final int specSize = View.MeasureSpec.getSize(spec);
        final int specMode = View.MeasureSpec.getMode(spec);
        // The parent size is clamped into [minSize, maxSize] before padding is taken off, never
        // below zero: size 80, min 100, padding 16 gives 84.
        if (specMode == View.MeasureSpec.EXACTLY || specMode == View.MeasureSpec.AT_MOST) {
            if (specSize < minSize) {
                availableSize = Math.max(0, minSize - padding);
            } else if (specSize > maxSize) {
                availableSize = Math.max(0, maxSize - padding);
            } else {
                availableSize = Math.max(0, specSize - padding);
            }
        } else {
            // View.MeasureSpec.UNSPECIFIED
            availableSize = Math.max(0, maxSize - padding);
        }
        return availableSize;
    }
}
