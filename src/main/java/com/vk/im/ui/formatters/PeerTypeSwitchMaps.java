/*
 * Holds one PeerType table indexed by ordinal in which USER, GROUP and CHAT read 1, 2 and 3, while
 * EMAIL and every other constant read 0.
 */
package com.vk.im.ui.formatters;

import com.vk.im.engine.models.PeerType;

/** Ordinal lookup table for switches over PeerType. */
public final class PeerTypeSwitchMaps {
    public static final int[] $EnumSwitchMapping$0 = new int[PeerType.values().length];

    static {
        $EnumSwitchMapping$0[PeerType.USER.ordinal()] = 1;
        $EnumSwitchMapping$0[PeerType.GROUP.ordinal()] = 2;
        $EnumSwitchMapping$0[PeerType.CHAT.ordinal()] = 3;
    }
}
