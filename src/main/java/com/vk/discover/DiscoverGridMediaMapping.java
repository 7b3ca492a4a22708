/*
 * Two tables, each as long as the Template enum, map only GRID_MEDIA's ordinal to case 1, so every
 * other ordinal keeps the array's default 0.
 */
package com.vk.discover;

import com.vk.dto.discover.DiscoverItem;

// Ordinal lookup tables for switches over DiscoverItem.Template.
public final class DiscoverGridMediaMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[DiscoverItem.Template.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[DiscoverItem.Template.GRID_MEDIA.ordinal()] = 1;
        // Built after table 0 in the same static block, so both tables are filled once the class
        // is initialized.
        $EnumSwitchMapping$1 = new int[DiscoverItem.Template.values().length];
        $EnumSwitchMapping$1[DiscoverItem.Template.GRID_MEDIA.ordinal()] = 1;
    }
}
