/*
 * Holds two ordinal-indexed lookup tables, one for StatsFragment.Type and one for ChartItem.Tag,
 * that turn a constant into a case number from 1 upward. Unassigned slots keep the array's zero
 * fill and read 0. Both tables are filled in the static initializer.
 */
package com.vk.stats;

import com.vk.dto.stats.ChartItem;

public final class StatsTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[StatsFragment.Type.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[StatsFragment.Type.PROFILE.ordinal()] = 1;
        $EnumSwitchMapping$0[StatsFragment.Type.GROUP.ordinal()] = 2;
        $EnumSwitchMapping$0[StatsFragment.Type.APP.ordinal()] = 3;
        $EnumSwitchMapping$1 = new int[ChartItem.Tag.values().length];
        // Here reach maps to 1 and feedback to 8, while tags such as sex_age or visitors read 0.
        $EnumSwitchMapping$1[ChartItem.Tag.reach.ordinal()] = 1;
        $EnumSwitchMapping$1[ChartItem.Tag.reach_sex_age.ordinal()] = 2;
        $EnumSwitchMapping$1[ChartItem.Tag.reach_devices.ordinal()] = 3;
        $EnumSwitchMapping$1[ChartItem.Tag.cities.ordinal()] = 4;
        $EnumSwitchMapping$1[ChartItem.Tag.countries.ordinal()] = 5;
        $EnumSwitchMapping$1[ChartItem.Tag.reach_cities.ordinal()] = 6;
        $EnumSwitchMapping$1[ChartItem.Tag.reach_countries.ordinal()] = 7;
        $EnumSwitchMapping$1[ChartItem.Tag.feedback.ordinal()] = 8;
    }
}
