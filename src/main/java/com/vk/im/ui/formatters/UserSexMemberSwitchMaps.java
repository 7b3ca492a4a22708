/*
 * Holds twelve static int tables indexed by enum ordinal. Eleven of them are over UserSex and set
 * only FEMALE to 1. The twelfth is over MemberType and sets only USER to 1. Every other constant
 * reads 0, so each table works as a yes-or-no test for a single constant. The arrays are distinct
 * objects with matching content and are public and mutable, so callers must only read them.
 */
package com.vk.im.ui.formatters;

import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.users.UserSex;

/** Ordinal lookup tables for switches over UserSex and MemberType. */
public final class UserSexMemberSwitchMaps {
    /**
     * This array is created in its declaration and the others are created in the static block, and
     * Java runs both in textual order, so $EnumSwitchMapping$0 exists before its FEMALE slot is
     * written.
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
    public static final int[] $EnumSwitchMapping$11;

    static {
        // Example: FEMALE reads 1, and a UserSex constant other than FEMALE reads 0.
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
        // This one is sized by MemberType and not by UserSex. Indexing it with a UserSex ordinal
        // reads an unrelated slot, or throws ArrayIndexOutOfBoundsException if the ordinal reaches
        // past its length.
        $EnumSwitchMapping$11 = new int[MemberType.values().length];
        $EnumSwitchMapping$11[MemberType.USER.ordinal()] = 1;
    }
}
