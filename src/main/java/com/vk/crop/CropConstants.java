package com.vk.crop;

import com.vk.core.util.Screen;

/**
 * MAX_SIZE is read once when the class initialises; later screen-width changes do not affect it.
 */
public final class CropConstants {

    /** Reference size for placing bitmaps in the crop view; never less than 1080. */
    public static final float MAX_SIZE = Math.max(1080, Screen.getWidth());
}
