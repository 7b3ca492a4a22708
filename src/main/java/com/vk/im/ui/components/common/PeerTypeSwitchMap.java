package com.vk.im.ui.components.common;

import com.vk.im.engine.models.PeerType;

// Maps enum ordinals to switch case labels.
public final class PeerTypeSwitchMap {
    public static final int[] peerTypeMap = new int[PeerType.values().length];

    static {
        // Only GROUP has a case, so USER and every other peer type read 0.
        peerTypeMap[PeerType.GROUP.ordinal()] = 1;
    }
}
