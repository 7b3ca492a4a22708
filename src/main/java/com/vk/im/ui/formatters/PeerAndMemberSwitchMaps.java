/*
 * Builds three static int tables indexed by enum ordinal, one over PeerType and two with identical
 * content over MemberType. Each listed constant gets a case number counting up from 1 in the order
 * it is listed. Every constant that is not listed keeps the array default of 0, so a lookup has to
 * treat 0 as no match.
 */
package com.vk.im.ui.formatters;

import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.PeerType;

/** Ordinal lookup tables for switches over PeerType and MemberType. */
public final class PeerAndMemberSwitchMaps {
    /**
     * The length comes from PeerType.values().length, so a constant added to PeerType gets a slot
     * holding 0 until it is assigned below.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[PeerType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        // Example: CHAT reads 4 and EMAIL reads 2, while any other PeerType constant reads 0.
        $EnumSwitchMapping$0[PeerType.USER.ordinal()] = 1;
        $EnumSwitchMapping$0[PeerType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$0[PeerType.GROUP.ordinal()] = 3;
        $EnumSwitchMapping$0[PeerType.CHAT.ordinal()] = 4;
        $EnumSwitchMapping$1 = new int[MemberType.values().length];
        $EnumSwitchMapping$1[MemberType.USER.ordinal()] = 1;
        $EnumSwitchMapping$1[MemberType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$1[MemberType.GROUP.ordinal()] = 3;
        // This is a separate array from $EnumSwitchMapping$1 with the same content, so writing
        // into one does not change the other.
        $EnumSwitchMapping$2 = new int[MemberType.values().length];
        $EnumSwitchMapping$2[MemberType.USER.ordinal()] = 1;
        $EnumSwitchMapping$2[MemberType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$2[MemberType.GROUP.ordinal()] = 3;
    }
}
