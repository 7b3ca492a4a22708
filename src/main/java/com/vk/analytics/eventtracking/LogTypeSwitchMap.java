/*
 * Maps each Event.LogType ordinal to a case number from 1 to 5, so code can switch on the int
 * instead of the enum; any LogType not set here keeps the array default 0.
 */
package com.vk.analytics.eventtracking;

public final class LogTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[Event.LogType.values().length];

    static {
        $EnumSwitchMapping$0[Event.LogType.ONCE.ordinal()] = 1;
        $EnumSwitchMapping$0[Event.LogType.ONCE_PER_SESSION.ordinal()] = 2;
        $EnumSwitchMapping$0[Event.LogType.ONCE_PER_VERSION.ordinal()] = 3;
        $EnumSwitchMapping$0[Event.LogType.ONCE_PER_DAY.ordinal()] = 4;
        $EnumSwitchMapping$0[Event.LogType.DEFAULT.ordinal()] = 5;
    }
}
