/*
 * Lookup table turning a button color's ordinal into a case number: PRIMARY 1, DEFAULT 2, POSITIVE
 * 3, NEGATIVE 4; any unlisted constant reads 0.
 */
package com.vk.im.ui.components.bot_keyboard;

import com.vk.im.engine.models.conversations.ButtonColor;

// Maps enum ordinals to switch case labels.
public final class ButtonColorSwitchMap {
    public static final int[] buttonColorMap = new int[ButtonColor.values().length];

    static {
        buttonColorMap[ButtonColor.PRIMARY.ordinal()] = 1;
        buttonColorMap[ButtonColor.DEFAULT.ordinal()] = 2;
        buttonColorMap[ButtonColor.POSITIVE.ordinal()] = 3;
        buttonColorMap[ButtonColor.NEGATIVE.ordinal()] = 4;
    }
}
