/*
 * Six tables indexed by enum ordinal give PeerType and MemberType constants numbers from 1; any
 * constant not listed in a table keeps 0.
 */
package com.vk.im.ui.views.avatars;

import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.PeerType;

/**
 * Switch mappings for {@link PeerType} and {@link MemberType} values.
 */
public final class PeerMemberSwitchMap {
    /**
     * Tables 0 and 1 match, giving USER, EMAIL, GROUP, CHAT and UNKNOWN the numbers 1 to 5 in that
     * order.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[PeerType.values().length];
    /**
     * Tables 1 to 5 are filled in the static block, each sized to its enum's constant count.
     */
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;

    static {
        $EnumSwitchMapping$0[PeerType.USER.ordinal()] = 1;
        $EnumSwitchMapping$0[PeerType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$0[PeerType.GROUP.ordinal()] = 3;
        $EnumSwitchMapping$0[PeerType.CHAT.ordinal()] = 4;
        $EnumSwitchMapping$0[PeerType.UNKNOWN.ordinal()] = 5;
        $EnumSwitchMapping$1 = new int[PeerType.values().length];
        $EnumSwitchMapping$1[PeerType.USER.ordinal()] = 1;
        $EnumSwitchMapping$1[PeerType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$1[PeerType.GROUP.ordinal()] = 3;
        $EnumSwitchMapping$1[PeerType.CHAT.ordinal()] = 4;
        $EnumSwitchMapping$1[PeerType.UNKNOWN.ordinal()] = 5;
        // Tables 2 and 3 give MemberType USER, EMAIL and GROUP the numbers 1 to 3.
        $EnumSwitchMapping$2 = new int[MemberType.values().length];
        $EnumSwitchMapping$2[MemberType.USER.ordinal()] = 1;
        $EnumSwitchMapping$2[MemberType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$2[MemberType.GROUP.ordinal()] = 3;
        $EnumSwitchMapping$3 = new int[MemberType.values().length];
        $EnumSwitchMapping$3[MemberType.USER.ordinal()] = 1;
        $EnumSwitchMapping$3[MemberType.EMAIL.ordinal()] = 2;
        $EnumSwitchMapping$3[MemberType.GROUP.ordinal()] = 3;
        // Tables 4 and 5 list only USER and GROUP as 1 and 2, so EMAIL and any other member type
        // read 0 there.
        $EnumSwitchMapping$4 = new int[MemberType.values().length];
        $EnumSwitchMapping$4[MemberType.USER.ordinal()] = 1;
        $EnumSwitchMapping$4[MemberType.GROUP.ordinal()] = 2;
        $EnumSwitchMapping$5 = new int[MemberType.values().length];
        $EnumSwitchMapping$5[MemberType.USER.ordinal()] = 1;
        $EnumSwitchMapping$5[MemberType.GROUP.ordinal()] = 2;
    }
}
