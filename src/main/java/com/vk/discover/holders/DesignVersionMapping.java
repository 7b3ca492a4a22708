/*
 * Two separate tables, each sized to DesignVersion's constant count, mark only V_2 as case 1, so
 * any other design version reads 0 from either table.
 */
package com.vk.discover.holders;

import com.vk.discover.DiscoverUiConfig;

// Ordinal lookup tables for switches over DiscoverUiConfig.DesignVersion.
public final class DesignVersionMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[DiscoverUiConfig.DesignVersion.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[DiscoverUiConfig.DesignVersion.V_2.ordinal()] = 1;
        $EnumSwitchMapping$1 = new int[DiscoverUiConfig.DesignVersion.values().length];
        $EnumSwitchMapping$1[DiscoverUiConfig.DesignVersion.V_2.ordinal()] = 1;
    }
}
