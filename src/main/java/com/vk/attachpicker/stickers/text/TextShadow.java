/*
 * Mutable shadow settings: BaseTextStyle.apply sets enabled and color, and BaseFont.apply sets
 * blur and offsets.
 */
package com.vk.attachpicker.stickers.text;

/**
 * Text shadow style holder
 */

public final class TextShadow {
    public boolean enabled;
    public float offsetX;
    public float offsetY;
    public float blurRadius;
    public int color;
}
