/*
 * Background style presets for text stickers; each subclass of BaseTextStyle differs only in icon,
 * outline, alpha, shadow flag, id and key. apply derives the shadow, fill and background colors
 * from style.selectedColor. Equality by id lets the same style be matched across the separate
 * instances held by each font.
 */
package com.vk.attachpicker.stickers.text;

import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.ColorUtils;

import com.vk.core.util.ColorUtils2;

import sova.x.R;

/**
 * Style presets
 */

public final class TextStylePresets {

    /**
     * Returns the style whose id equals outlineType, or null if none matches; the ids are 0 None,
     * 1 Solid, 2 Alpha, 3 Sticker and 4 Neon.
     */
    static TextStyleItem findStyle(TextStyleItem[] styles, int outlineType) {
        for (TextStyleItem s : styles) {
            if (s.getId() == outlineType) {
                return s;
            }
        }
        return null;
    }

    private static abstract class BaseTextStyle implements TextStyleItem {

        @DrawableRes
        int iconRes;
        TextBackgroundInfo.Outline outline;
        int alpha;
        boolean shadow;

        @Override
        public final void apply(TextStickerStyle style) {
            // The style's id, not a color, is written to outlineColor.
            style.outlineColor = getId();
            TextBackgroundInfo b = style.background;
            b.outline = outline;
            b.alpha = alpha;
            TextShadow s = style.shadow;
            s.enabled = shadow;
            int color = style.selectedColor;
            // The shadow color is the selected color made fully opaque; black instead gets a fixed
            // constant color.
            s.color = color != Color.BLACK ? ColorUtils2.withAlpha(color, 255) : -6337555;

            // Without an outline, text is drawn in the selected color, or, for a shadowed style,
            // in a pale tint. blendARGB with ratio 0.10 keeps 90 percent white, so pure red
            // becomes about (255, 230, 230), while black stays black.
            if (outline == TextBackgroundInfo.Outline.NONE) {
                if (!shadow) {
                    style.fillColor = color;
                } else {
                    style.fillColor = (color != Color.BLACK ? ColorUtils.blendARGB(Color.WHITE, color, 0.10f) : Color.BLACK);
                }
            } else {
                // With an outline, the background takes the selected color and the text a color
                // contrasting with it.
                b.color = color;
                style.fillColor = ColorUtils2.contrastingTextColor(style.background.color);
            }
            // The style key is stored in style.fontPath.
            style.fontPath = getKey();
        }

        @Override
        public final int getIconRes() {
            return iconRes;
        }

        abstract String getKey();

        /**
         * Equal when ids match, regardless of instance, so pickStyle finds a matching style in
         * another font's list; hashCode uses the same id.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BaseTextStyle)) {
                return false;
            }
            BaseTextStyle style = (BaseTextStyle) obj;
            return this.getId() == style.getId();
        }

        @Override
        public int hashCode() {
            return getId();
        }
    }

    static final class NoneStyle extends BaseTextStyle {
        NoneStyle() {
            this.iconRes = R.drawable.ic_style_text1_48;
            this.outline = TextBackgroundInfo.Outline.NONE;
            this.alpha = 255;
            this.shadow = false;
        }

        @Override
        public final int getId() {
            return 0;
        }

        @Override
        final String getKey() {
            return "none";
        }
    }

    static final class SolidStyle extends TextStylePresets.BaseTextStyle {

        @Override
        public final int getId() {
            return 1;
        }

        SolidStyle() {
            this.iconRes = R.drawable.ic_style_text3_48;
            this.outline = TextBackgroundInfo.Outline.LINE;
            this.alpha = 255;
            this.shadow = false;
        }

        @Override
        final String getKey() {
            return "solid";
        }
    }

    static final class AlphaStyle extends TextStylePresets.BaseTextStyle {

        @Override
        public final int getId() {
            return 2;
        }

        AlphaStyle() {
            this.iconRes = R.drawable.ic_style_text2_48;
            this.outline = TextBackgroundInfo.Outline.LINE;
            // Alpha 140 of 255 makes the line background about 55 percent opaque.
            this.alpha = 140;
            this.shadow = false;
        }

        @Override
        final String getKey() {
            return "alpha";
        }
    }

    static final class StickerStyle extends TextStylePresets.BaseTextStyle {

        @Override
        public final int getId() {
            return 3;
        }

        StickerStyle() {
            this.iconRes = R.drawable.ic_style_text4_48;
            this.outline = TextBackgroundInfo.Outline.STICKER;
            this.alpha = 255;
            this.shadow = false;
        }

        @Override
        final String getKey() {
            return "sticker";
        }
    }

    static final class NeonStyle extends TextStylePresets.BaseTextStyle {

        @Override
        public final int getId() {
            return 4;
        }

        NeonStyle() {
            this.iconRes = R.drawable.ic_style_text5_48;
            this.outline = TextBackgroundInfo.Outline.NONE;
            this.alpha = 255;
            // Neon has no background; in apply, its shadow flag selects the pale fill color.
            this.shadow = true;
        }

        @Override
        final String getKey() {
            return "neon";
        }
    }
}
