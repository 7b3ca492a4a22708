/*
 * Maps each VhBase row position to a case number by ordinal: TOP 1, MIDDLE 2, SINGLE 3, BOTTOM 4;
 * any position not listed reads 0.
 */
package com.vk.im.ui.components.chat_settings.view_controllers;

// Maps enum ordinals to switch case labels.
public final class VhPositionSwitchMap {
    public static final int[] positionMap = new int[VhBase.Position.values().length];

    static {
        positionMap[VhBase.Position.TOP.ordinal()] = 1;
        positionMap[VhBase.Position.MIDDLE.ordinal()] = 2;
        positionMap[VhBase.Position.SINGLE.ordinal()] = 3;
        positionMap[VhBase.Position.BOTTOM.ordinal()] = 4;
    }
}
