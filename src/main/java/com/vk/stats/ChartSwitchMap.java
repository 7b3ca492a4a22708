/*
 * Holds four lookup tables, each indexed by an enum constant's ordinal, that turn the constant
 * into a small case number starting at 1. Java zero-fills new int arrays, so any constant not
 * assigned here reads 0. All four are filled once, in the static initializer, when the class is
 * first used.
 */
package com.vk.stats;

import com.vk.dto.stats.ChartItem;

public final class ChartSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[ChartItem.Tag.values().length];
    /**
     * Sized in the static block, like the other tables, with one slot per constant of its enum, so
     * an index from ordinal() is always in range.
     */
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;

    static {
        // Example: Tag.countries reads 3, while an unlisted tag such as reach reads 0.
        $EnumSwitchMapping$0[ChartItem.Tag.cities.ordinal()] = 1;
        $EnumSwitchMapping$0[ChartItem.Tag.reach_cities.ordinal()] = 2;
        $EnumSwitchMapping$0[ChartItem.Tag.countries.ordinal()] = 3;
        $EnumSwitchMapping$0[ChartItem.Tag.reach_countries.ordinal()] = 4;
        $EnumSwitchMapping$0[ChartItem.Tag.sex_age.ordinal()] = 5;
        $EnumSwitchMapping$0[ChartItem.Tag.reach_sex_age.ordinal()] = 6;
        $EnumSwitchMapping$1 = new int[ChartItem.Interval.values().length];
        $EnumSwitchMapping$1[ChartItem.Interval.all.ordinal()] = 1;
        $EnumSwitchMapping$2 = new int[ChartItem.Type.values().length];
        $EnumSwitchMapping$2[ChartItem.Type.LINEAR.ordinal()] = 1;
        $EnumSwitchMapping$3 = new int[StatsFragment.Type.values().length];
        $EnumSwitchMapping$3[StatsFragment.Type.PROFILE.ordinal()] = 1;
        $EnumSwitchMapping$3[StatsFragment.Type.GROUP.ordinal()] = 2;
        $EnumSwitchMapping$3[StatsFragment.Type.APP.ordinal()] = 3;
    }
}
