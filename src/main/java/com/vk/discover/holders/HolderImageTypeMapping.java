/*
 * Numbers gif 1, live 2 and video 3 by ordinal, while image, the fourth Type constant, is not set
 * and reads 0.
 */
package com.vk.discover.holders;

import com.vk.dto.common.Image;

// Ordinal lookup table for switches over Image.ConvertToImage.Type.
public final class HolderImageTypeMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[Image.ConvertToImage.Type.values().length];

    static {
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.gif.ordinal()] = 1;
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.live.ordinal()] = 2;
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.video.ordinal()] = 3;
    }
}
