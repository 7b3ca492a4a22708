/*
 * Builds the same kind of ordinal table, but v comes first: v, d, i, w and e get 1 to 5, and any
 * other type keeps the default 0.
 */
package com.vk.logging;

import sova.app.utils.L;

// Maps L.LogType ordinals to switch case indices
public final class LogTypeSwitchMapV {
    public static final int[] $EnumSwitchMapping$0 = new int[L.LogType.values().length];

    static {
        $EnumSwitchMapping$0[L.LogType.v.ordinal()] = 1;
        $EnumSwitchMapping$0[L.LogType.d.ordinal()] = 2;
        $EnumSwitchMapping$0[L.LogType.i.ordinal()] = 3;
        $EnumSwitchMapping$0[L.LogType.w.ordinal()] = 4;
        $EnumSwitchMapping$0[L.LogType.e.ordinal()] = 5;
    }
}
