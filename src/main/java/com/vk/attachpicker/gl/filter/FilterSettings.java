package com.vk.attachpicker.gl.filter;

import android.graphics.Bitmap;

import com.vk.attachpicker.apifilter.ApiFilterWrapper;

/**
 * What the filter preview draws: the source image under the current filter and, while the filter
 * pager is swiped, its neighbour (swipe offset 0..1 towards the next filter, -1..0 towards the
 * previous one), all with the auto-enhance amount (0..1).
 */
public final class FilterSettings {

    private final Bitmap source;
    private final ApiFilterWrapper previous;
    private final ApiFilterWrapper current;
    private final ApiFilterWrapper next;
    private float swipeOffset;
    private float autoEnhance;

    public FilterSettings(Bitmap source, ApiFilterWrapper previous, ApiFilterWrapper current, ApiFilterWrapper next) {
        this.source = source;
        this.previous = previous;
        this.current = current;
        this.next = next;
    }

    public Bitmap getSource() {
        return source;
    }

    public ApiFilterWrapper getPrevious() {
        return previous;
    }

    public ApiFilterWrapper getCurrent() {
        return current;
    }

    public ApiFilterWrapper getNext() {
        return next;
    }

    public float getSwipeOffset() {
        return swipeOffset;
    }

    public void setSwipeOffset(float swipeOffset) {
        this.swipeOffset = Math.max(-1f, Math.min(1f, swipeOffset));
    }

    public float getAutoEnhance() {
        return autoEnhance;
    }

    public void setAutoEnhance(float autoEnhance) {
        this.autoEnhance = autoEnhance;
    }
}
