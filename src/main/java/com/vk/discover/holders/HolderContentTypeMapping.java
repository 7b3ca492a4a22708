/*
 * Gives VIDEO, GIF, NONE and IMAGE the case numbers 1 to 4 in that order, indexed by ordinal. NONE
 * therefore holds 3, not 0, and any other ContentType constant reads 0.
 */
package com.vk.discover.holders;

import com.vk.dto.discover.DiscoverItem;

// Ordinal lookup table for switches over DiscoverItem.ContentType.
public final class HolderContentTypeMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[DiscoverItem.ContentType.values().length];

    static {
        $EnumSwitchMapping$0[DiscoverItem.ContentType.VIDEO.ordinal()] = 1;
        $EnumSwitchMapping$0[DiscoverItem.ContentType.GIF.ordinal()] = 2;
        $EnumSwitchMapping$0[DiscoverItem.ContentType.NONE.ordinal()] = 3;
        $EnumSwitchMapping$0[DiscoverItem.ContentType.IMAGE.ordinal()] = 4;
    }
}
