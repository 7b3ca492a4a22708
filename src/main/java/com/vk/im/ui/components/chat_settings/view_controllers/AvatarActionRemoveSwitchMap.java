package com.vk.im.ui.components.chat_settings.view_controllers;

import com.vk.im.ui.components.common.AvatarAction;

// Maps enum ordinals to switch case labels.
public final class AvatarActionRemoveSwitchMap {
    public static final int[] avatarActionMap = new int[AvatarAction.values().length];

    static {
        // Only REMOVE gets a case, and other actions read 0.
        avatarActionMap[AvatarAction.REMOVE.ordinal()] = 1;
    }
}
