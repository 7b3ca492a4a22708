/*
 * Translates each Preference.Type constant's ordinal into a fixed case number from 1 to 5. Any
 * constant not assigned below keeps the array default of 0.
 */
package com.vk.core.preference;

public final class PreferenceTypeMapping {

    public static final int[] $EnumSwitchMapping$0 = new int[Preference.Type.values().length];

    static {
        $EnumSwitchMapping$0[Preference.Type.Boolean.ordinal()] = 1;
        $EnumSwitchMapping$0[Preference.Type.Number.ordinal()] = 2;
        $EnumSwitchMapping$0[Preference.Type.String.ordinal()] = 3;
        $EnumSwitchMapping$0[Preference.Type.StringSet.ordinal()] = 4;
        $EnumSwitchMapping$0[Preference.Type.NumberArray.ordinal()] = 5;
    }
}
