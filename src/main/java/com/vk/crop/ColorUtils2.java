package com.vk.crop;

public final class ColorUtils2 {

    /**
     * Returns the green component of a color int. This is the same as saying
     * (color >> 8) & 0xFF.
     */
    public static int getGreen(int color) {
        // Masks, then shifts: 0x12345678 gives 0x56.
        return (color & 0xff00) >> 8;
    }
}
