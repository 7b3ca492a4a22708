/*
 * Mutable width and height pair that an adapter fills in measureItem. ImageGridLayout resets it
 * before each fill, so a zero in either field means no size was given.
 */
package com.vk.im.ui.views.image_grid;

/**
 * size of single item in the layout
 */
public final class ImageGridItemMaxSize {

    public int maxWidth;
    public int maxHeight;

    public ImageGridItemMaxSize() {
        reset();
    }

    public final void reset() {
        maxWidth = 0;
        maxHeight = 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageGridItemMaxSize)) return false;

        ImageGridItemMaxSize that = (ImageGridItemMaxSize) o;
        if (maxWidth != that.maxWidth) return false;
        return maxHeight == that.maxHeight;

    }

    @Override
    public final int hashCode() {
        // Standard 31-based combination, e.g. width 2 and height 3 give 31 * 2 + 3 = 65.
        int result = maxWidth;
        result = 31 * result + maxHeight;
        return result;
    }

    @Override
    public final String toString() {
        return "ImageGridItemMaxSize{" +
                "maxWidth=" + maxWidth +
                ", maxHeight=" + maxHeight +
                '}';
    }

}
