/*
 * Maps each BoomHelper.From constant's ordinal to a switch case number from 1 to 4, so code can
 * branch on From values; unlisted constants stay 0.
 */
package com.vk.music.utils;

public final class FromMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[BoomHelper.From.values().length];

    static {
        $EnumSwitchMapping$0[BoomHelper.From.CACHE.ordinal()] = 1;
        $EnumSwitchMapping$0[BoomHelper.From.PLAYER.ordinal()] = 2;
        $EnumSwitchMapping$0[BoomHelper.From.SUBSCRIPTION.ordinal()] = 3;
        $EnumSwitchMapping$0[BoomHelper.From.MENU.ordinal()] = 4;
    }
}
