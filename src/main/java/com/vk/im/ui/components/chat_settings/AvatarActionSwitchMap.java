/*
 * Gives the camera, gallery and remove avatar actions the numbers 1, 2 and 3 by ordinal; any
 * action not listed reads the default 0.
 */
package com.vk.im.ui.components.chat_settings;

import com.vk.im.ui.components.common.AvatarAction;

// Maps enum ordinals to switch case labels.
public final class AvatarActionSwitchMap {
    public static final int[] avatarActionMap = new int[AvatarAction.values().length];

    static {
        avatarActionMap[AvatarAction.CHANGE_BY_CAMERA.ordinal()] = 1;
        avatarActionMap[AvatarAction.CHANGE_BY_GALLERY.ordinal()] = 2;
        avatarActionMap[AvatarAction.REMOVE.ordinal()] = 3;
    }
}
