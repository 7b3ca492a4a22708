package com.vk.dto.common;

// Ordinal lookup table for switches over Action.Type.
public final class ActionTypeMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[Action.Type.values().length];

    static {
        // Action.Type constants not listed read 0, which is the switch's default.
        $EnumSwitchMapping$0[Action.Type.open_url.ordinal()] = 1;
        $EnumSwitchMapping$0[Action.Type.help_hint.ordinal()] = 2;
    }
}
