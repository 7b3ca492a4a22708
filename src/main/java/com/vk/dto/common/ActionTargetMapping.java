/*
 * Table 0 numbers five Action.Target constants, external through default_, 1 to 5 by ordinal.
 * Table 1 is built afterwards in the same static block and marks only open_url as 1, so any other
 * Action.Type reads 0 there.
 */
package com.vk.dto.common;

// Ordinal lookup tables for switches over Action.Target and Action.Type.
public final class ActionTargetMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[Action.Target.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Action.Target.external.ordinal()] = 1;
        $EnumSwitchMapping$0[Action.Target.internal.ordinal()] = 2;
        $EnumSwitchMapping$0[Action.Target.authorize.ordinal()] = 3;
        $EnumSwitchMapping$0[Action.Target.internal_hidden.ordinal()] = 4;
        $EnumSwitchMapping$0[Action.Target.default_.ordinal()] = 5;
        $EnumSwitchMapping$1 = new int[Action.Type.values().length];
        $EnumSwitchMapping$1[Action.Type.open_url.ordinal()] = 1;
    }
}
