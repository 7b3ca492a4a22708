/*
 * Maps ChartItem.Type ordinals to case numbers: PIE 1, DOUBLE_PIE 2, LINEAR 3, and any other type
 * 0.
 */
package com.vk.stats;

import com.vk.dto.stats.ChartItem;

public final class ChartTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[ChartItem.Type.values().length];

    static {
        $EnumSwitchMapping$0[ChartItem.Type.PIE.ordinal()] = 1;
        $EnumSwitchMapping$0[ChartItem.Type.DOUBLE_PIE.ordinal()] = 2;
        $EnumSwitchMapping$0[ChartItem.Type.LINEAR.ordinal()] = 3;
    }
}
