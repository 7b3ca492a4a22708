/*
 * Two lookup tables from VerifyInfoHelper.ColorTheme ordinals to case numbers 1 to 4, for normal,
 * light, ultraLight and white. Both tables hold identical values, and any theme not listed maps to
 * 0. Because they are indexed by ordinal, the mapping stays correct if the enum constants are
 * reordered.
 */
package com.vk.common.utils;

/**
 * Maps ColorTheme ordinals to switch case indices.
 */
public final class ColorThemeMapping
{
    public static final int[] $EnumSwitchMapping$0 = new int[VerifyInfoHelper.ColorTheme.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static
    {
        $EnumSwitchMapping$0[VerifyInfoHelper.ColorTheme.normal.ordinal()] = 1;
        $EnumSwitchMapping$0[VerifyInfoHelper.ColorTheme.light.ordinal()] = 2;
        $EnumSwitchMapping$0[VerifyInfoHelper.ColorTheme.ultraLight.ordinal()] = 3;
        $EnumSwitchMapping$0[VerifyInfoHelper.ColorTheme.white.ordinal()] = 4;
        $EnumSwitchMapping$1 = new int[VerifyInfoHelper.ColorTheme.values().length];
        $EnumSwitchMapping$1[VerifyInfoHelper.ColorTheme.normal.ordinal()] = 1;
        $EnumSwitchMapping$1[VerifyInfoHelper.ColorTheme.light.ordinal()] = 2;
        $EnumSwitchMapping$1[VerifyInfoHelper.ColorTheme.ultraLight.ordinal()] = 3;
        $EnumSwitchMapping$1[VerifyInfoHelper.ColorTheme.white.ordinal()] = 4;
    }
}
