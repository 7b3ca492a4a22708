/*
 * Two tables over the header screen enum: both give ACTIONS 1 and EDIT 2, and only the second also
 * gives INFO 3.
 */
package com.vk.im.ui.components.dialog_header;

// Maps enum ordinals to switch case labels.
public final class DialogScreenSwitchMap {
    /**
     * In this table INFO, like any other unlisted screen, reads the default 0, so it cannot be
     * told apart from them.
     */
    public static final int[] screenMap = new int[DialogHeaderController.Screen.values().length];
    public static final int[] screenWithInfoMap = new int[DialogHeaderController.Screen.values().length];

    static {
        screenMap[DialogHeaderController.Screen.ACTIONS.ordinal()] = 1;
        screenMap[DialogHeaderController.Screen.EDIT.ordinal()] = 2;

        screenWithInfoMap[DialogHeaderController.Screen.ACTIONS.ordinal()] = 1;
        screenWithInfoMap[DialogHeaderController.Screen.EDIT.ordinal()] = 2;
        screenWithInfoMap[DialogHeaderController.Screen.INFO.ordinal()] = 3;
    }
}
