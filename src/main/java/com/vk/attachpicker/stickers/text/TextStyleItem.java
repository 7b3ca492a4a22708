/*
 * Text background style choice: the picker icon drawable and the id used for equality and lookup.
 */
package com.vk.attachpicker.stickers.text;

import android.support.annotation.DrawableRes;

/**
 * Single text style
 */

public interface TextStyleItem extends TextStyleApplier {
    @DrawableRes
    int getIconRes();
    int getId();
}
