package com.vk.attachpicker.drawing;

/**
 * The colours the drawing and text tools offer, white first (the default).
 */
public final class BrushColors {
    public static final int[] COLORS = {
            0xFFFFFFFF, 0xFF000000, 0xFFE64646, 0xFFFF9500, 0xFFFFCC00,
            0xFF4BB34B, 0xFF5AC8FA, 0xFF5181B8, 0xFF792EC0, 0xFFFF4799
    };

    private BrushColors() {
    }
}
