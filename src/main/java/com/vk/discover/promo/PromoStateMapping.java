/*
 * Assigns STATE_CAROUSEL, STATE_RING, STATE_MAGNIFY and STATE_MENU the cases 1 to 4 by ordinal,
 * and any other PromoState reads 0.
 */
package com.vk.discover.promo;

// Ordinal lookup table for switches over PromoState.
public final class PromoStateMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[PromoState.values().length];

    static {
        $EnumSwitchMapping$0[PromoState.STATE_CAROUSEL.ordinal()] = 1;
        $EnumSwitchMapping$0[PromoState.STATE_RING.ordinal()] = 2;
        $EnumSwitchMapping$0[PromoState.STATE_MAGNIFY.ordinal()] = 3;
        $EnumSwitchMapping$0[PromoState.STATE_MENU.ordinal()] = 4;
    }
}
