package com.vk.im.engine.internal.api_commands.messages;

// Maps history modes to indices used in switches over them
public final class MessagesGetHistoryModeMapping {

    /**
     * Indexed by Mode ordinal and sized from values(), so every mode has a slot. Any mode not
     * assigned below stays 0, which a switch can treat as no match.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[MessagesGetHistoryApiCmd.Mode.values().length];

    static {
        $EnumSwitchMapping$0[MessagesGetHistoryApiCmd.Mode.BEFORE.ordinal()] = 1;
        $EnumSwitchMapping$0[MessagesGetHistoryApiCmd.Mode.AFTER.ordinal()] = 2;
        $EnumSwitchMapping$0[MessagesGetHistoryApiCmd.Mode.AROUND.ordinal()] = 3;
    }
}
