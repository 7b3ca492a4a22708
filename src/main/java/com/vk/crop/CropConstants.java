package com.vk.crop;

import com.vk.core.util.Screen;

/**
 * MAX_SIZE is read once when the class initialises; later screen-width changes do not affect it.
 */
public final class CropConstants {

    /** Reference size for placing bitmaps in the crop view; never less than 1080. */
    public static final float MAX_SIZE = Math.max(1080, Screen.getWidth());

    /**
     * Room the picker's crop screens keep around the crop box: PADDING on every side, TOP_PADDING above
     * it under the status bar inset.
     */
    public static final int PADDING = Screen.dp(16);
    public static final int TOP_PADDING = Screen.dp(16);

    private CropConstants() {
    }
}
