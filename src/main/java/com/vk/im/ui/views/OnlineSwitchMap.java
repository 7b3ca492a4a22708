/*
 * Builds a table indexed by Online ordinal that gives WEB, MOBILE and VK_MOBILE the numbers 1 to
 * 3; other constants stay 0.
 */
package com.vk.im.ui.views;

import com.vk.im.engine.models.Online;

/**
 * Switch mapping for {@link Online} values.
 */
public final class OnlineSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[Online.values().length];

    static {
        $EnumSwitchMapping$0[Online.WEB.ordinal()] = 1;
        $EnumSwitchMapping$0[Online.MOBILE.ordinal()] = 2;
        $EnumSwitchMapping$0[Online.VK_MOBILE.ordinal()] = 3;
    }
}
