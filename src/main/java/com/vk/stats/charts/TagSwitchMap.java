/*
 * Maps ChartItem.Tag ordinals to case numbers 1 to 6 in the order assigned below, from reach as 1
 * to reach_sex_age as 6. Every other tag, such as cities, stays 0.
 */
package com.vk.stats.charts;

import com.vk.dto.stats.ChartItem;

public final class TagSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[ChartItem.Tag.values().length];

    static {
        $EnumSwitchMapping$0[ChartItem.Tag.reach.ordinal()] = 1;
        $EnumSwitchMapping$0[ChartItem.Tag.visitors.ordinal()] = 2;
        $EnumSwitchMapping$0[ChartItem.Tag.subscribers.ordinal()] = 3;
        $EnumSwitchMapping$0[ChartItem.Tag.feedback.ordinal()] = 4;
        $EnumSwitchMapping$0[ChartItem.Tag.sex_age.ordinal()] = 5;
        $EnumSwitchMapping$0[ChartItem.Tag.reach_sex_age.ordinal()] = 6;
    }
}
