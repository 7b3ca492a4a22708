package com.vk.im.ui.components.bot_keyboard;

import com.vk.im.engine.models.conversations.ButtonType;

// Maps enum ordinals to switch case labels.
public final class ButtonTypeSwitchMap {
    public static final int[] buttonTypeMap = new int[ButtonType.values().length];

    static {
        // Only TEXT has a case, and every other button type reads 0.
        buttonTypeMap[ButtonType.TEXT.ordinal()] = 1;
    }
}
