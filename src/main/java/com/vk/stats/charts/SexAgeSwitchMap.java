/*
 * Maps ChartItem.Tag ordinals to case numbers: sex_age 1, reach_sex_age 2, and every other tag 0.
 */
package com.vk.stats.charts;

import com.vk.dto.stats.ChartItem;

public final class SexAgeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[ChartItem.Tag.values().length];

    static {
        $EnumSwitchMapping$0[ChartItem.Tag.sex_age.ordinal()] = 1;
        $EnumSwitchMapping$0[ChartItem.Tag.reach_sex_age.ordinal()] = 2;
    }
}
