/*
 * Lookup table from HintsManager.InfoBubbleBuilder.BackgroundStyle ordinals to case numbers:
 * Circle gives 1, Rect gives 2, and any other style stays 0.
 */
package com.vk.common.view.tips;

import com.vk.hints.HintsManager;

/**
 * Maps BackgroundStyle ordinals to switch case indices.
 */
public final class BackgroundStyleMapping
{
    public static final int[] $EnumSwitchMapping$0 = new int[HintsManager.InfoBubbleBuilder.BackgroundStyle.values().length];

    static
    {
        $EnumSwitchMapping$0[HintsManager.InfoBubbleBuilder.BackgroundStyle.Circle.ordinal()] = 1;
        $EnumSwitchMapping$0[HintsManager.InfoBubbleBuilder.BackgroundStyle.Rect.ordinal()] = 2;
    }
}
