package com.vk.crop;

import com.vk.core.util.Screen;

/**
 * Room the picker's crop screens keep around the crop box: PADDING on every side, TOP_PADDING above
 * it under the status bar inset.
 */
public final class CropConstants2 {

    public static final int PADDING = Screen.dp(16);
    public static final int TOP_PADDING = Screen.dp(16);

    private CropConstants2() {
    }
}
