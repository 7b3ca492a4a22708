package com.vk.auth.configs;

/**
 * Lookup table from {@link AudioAdConfig.Type} ordinals to switch case indices.
 */
public final class AudioAdTypeMapping {
    /**
     * Indexed by ordinal. Constants not listed below stay 0, which matches no case.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[AudioAdConfig.Type.values().length];

    static {
        $EnumSwitchMapping$0[AudioAdConfig.Type.midlroll.ordinal()] = 1;
        $EnumSwitchMapping$0[AudioAdConfig.Type.preroll.ordinal()] = 2;
        $EnumSwitchMapping$0[AudioAdConfig.Type.postroll.ordinal()] = 3;
    }
}
