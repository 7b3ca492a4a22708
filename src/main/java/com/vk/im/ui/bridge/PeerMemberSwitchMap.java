/*
 * Two lookup tables indexed by enum ordinal give USER the number 1 and GROUP the number 2, one
 * table for member types and one for peer types.
 */
package com.vk.im.ui.bridge;

import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.PeerType;

// Maps enum ordinals to switch case labels.
public final class PeerMemberSwitchMap {
    /**
     * Sized from values(), so every constant has a slot; any constant not set below keeps the
     * array default 0.
     */
    public static final int[] memberTypeMap = new int[MemberType.values().length];
    public static final int[] peerTypeMap = new int[PeerType.values().length];

    static {
        memberTypeMap[MemberType.USER.ordinal()] = 1;
        memberTypeMap[MemberType.GROUP.ordinal()] = 2;

        peerTypeMap[PeerType.USER.ordinal()] = 1;
        peerTypeMap[PeerType.GROUP.ordinal()] = 2;
    }
}
