/*
 * Font preset contract: typeface, width and padding scaled per font, allowed background styles,
 * and progress-driven styling.
 */
package com.vk.attachpicker.stickers.text;

import android.graphics.Typeface;

/**
 * Font interface
 */

public interface TextFont extends TextStyleApplier {
    float getMaxWidth();
    float getPadding();
    TextStyleItem[] getStyles();
    TextStyleItem pickStyle(TextStyleItem prevStyle);
    Typeface getTypeface();
    void setProgress(float progress);
}
