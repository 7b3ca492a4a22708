package com.vk.attachpicker.stickers.text;

/**
 * Interface to apply style on text sticker
 */

public interface TextStyleApplier {
    /**
     * Changes the given style in place. Fonts and style presets each write their own fields.
     */
    void apply(TextStickerStyle style);
}
