/*
 * Holds eleven static int tables over UserSex, indexed by ordinal, each setting FEMALE to 1 and
 * leaving every other constant at 0. The content matches the first eleven tables of
 * UserSexMemberSwitchMaps, but these are separate arrays, so changing one table leaves the others
 * unaffected.
 */
package com.vk.im.ui.formatters;

import com.vk.im.engine.models.users.UserSex;

/** Ordinal lookup tables for switches over UserSex. */
public final class UserSexSwitchMaps {
    /**
     * The length follows UserSex.values().length, so a constant added to UserSex gets a slot
     * holding 0 with no change here.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[UserSex.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;
    public static final int[] $EnumSwitchMapping$6;
    public static final int[] $EnumSwitchMapping$7;
    public static final int[] $EnumSwitchMapping$8;
    public static final int[] $EnumSwitchMapping$9;
    public static final int[] $EnumSwitchMapping$10;

    static {
        // Each array must be allocated before its FEMALE slot is written. Moving a write above its
        // allocation would not compile, because the final field would still be unassigned.
        $EnumSwitchMapping$0[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$1 = new int[UserSex.values().length];
        $EnumSwitchMapping$1[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$2 = new int[UserSex.values().length];
        $EnumSwitchMapping$2[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$3 = new int[UserSex.values().length];
        $EnumSwitchMapping$3[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$4 = new int[UserSex.values().length];
        $EnumSwitchMapping$4[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$5 = new int[UserSex.values().length];
        $EnumSwitchMapping$5[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$6 = new int[UserSex.values().length];
        $EnumSwitchMapping$6[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$7 = new int[UserSex.values().length];
        $EnumSwitchMapping$7[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$8 = new int[UserSex.values().length];
        $EnumSwitchMapping$8[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$9 = new int[UserSex.values().length];
        $EnumSwitchMapping$9[UserSex.FEMALE.ordinal()] = 1;
        $EnumSwitchMapping$10 = new int[UserSex.values().length];
        $EnumSwitchMapping$10[UserSex.FEMALE.ordinal()] = 1;
    }
}
