/*
 * Holds a lookup table from CalendarPickerView.SelectionMode ordinals to small case numbers:
 * SINGLE gets 1, and every other mode stays 0.
 */
package com.vk.common.animation;

import com.squareup.timessquare.CalendarPickerView;

/**
 * Maps SelectionMode ordinals to switch case indices.
 */
public final class SelectionModeMapping
{
    public static final int[] $EnumSwitchMapping$0 = new int[CalendarPickerView.SelectionMode.values().length];

    static
    {
        $EnumSwitchMapping$0[CalendarPickerView.SelectionMode.SINGLE.ordinal()] = 1;
    }
}
