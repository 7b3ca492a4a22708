/*
 * Fixed set of font presets for text stickers, plus the lookup from a typeface back to its preset.
 * Each preset's constructor fills pairs of start and end values. setProgress stores a position
 * where 0 yields the start values and 1 the end values, and apply linearly interpolates every pair
 * at that position into a TextStickerStyle. apply reads style.background.outline, which the chosen
 * TextStyleItem's apply writes, so the outline-specific padding matches whatever outline was set
 * before the call. pickStyle keeps a style across font switches by matching ids.
 */
package com.vk.attachpicker.stickers.text;

import android.graphics.Typeface;

import com.vk.attachpicker.util.PickerFonts;
import com.vk.core.util.Screen;

import sova.x.R;

/**
 * Font presets
 */

final class TextFonts {

    /**
     * Base max width and padding in pixels, multiplied by each font's scale in getMaxWidth and
     * getPadding.
     */
    private static final float maxWidth = Screen.dp(80);
    private static final float padding = Screen.dp(12);

    /**
     * Preset order matches FONT_LABELS index by index, so both arrays must be reordered together.
     */
    static final TextFont FONTS[] = new TextFont[]{
            new ClassicFont(),
            new CursiveFont(),
            new MarkerFont(),
            new ItalicsFont(),
            new TypewriterFont(),
            new PosterFont(),
            new RetroFont()
    };

    /**
     * String resource label for the FONTS entry at the same index.
     */
    static final Integer FONT_LABELS[] = new Integer[]{
            R.string.story_font_classic,
            R.string.story_font_hand,
            R.string.story_font_flomaster,
            R.string.story_font_italics,
            R.string.story_font_printed,
            R.string.story_font_poster,
            R.string.story_font_retro
    };

    /**
     * Linear search using Typeface.equals; returns null when no preset uses the given typeface.
     */
    static TextFont findFont(Typeface typeface) {
        for (TextFont f : FONTS) {
            if (f.getTypeface().equals(typeface)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Shared state and logic for the presets; subclasses only set fields in their constructors and
     * supply getKey. A field a subclass leaves unset stays 0, so any value interpolated from it is
     * 0 at every progress.
     */
    private static abstract class BaseFont implements TextFont {

        Typeface typeface;

        /**
         * Interpolated into style.lineSpacingAdd by apply.
         */
        float fontSizeStart, fontSizeEnd;
        // line spacing multiplier
        float lineSpacing;
        // scales max width and padding
        float scale = 1.f;

        // shadow settings
        float shadowRadiusStart = Screen.dp(1);
        float shadowRadiusEnd = Screen.dp(7);
        /**
         * Offsets are copied unchanged; no preset here sets them, so they stay 0.
         */
        float shadowOffsetX;
        float shadowOffsetY;

        // line (background) settings
        int linePadLeftStart, linePadTopStart, linePadRightStart, linePadBottomStart;
        int linePadLeftEnd, linePadTopEnd, linePadRightEnd, linePadBottomEnd;
        float lineRadiusStart, lineRadiusEnd;
        /**
         * Copied to bg.rounded, which createBackground uses to choose PathHighlight line joining.
         */
        boolean rounded;

        // sticker settings
        int stickerPadLeftStart, stickerPadTopStart, stickerPadRightStart, stickerPadBottomStart;
        int stickerPadLeftEnd, stickerPadTopEnd, stickerPadRightEnd, stickerPadBottomEnd;
        /**
         * Interpolated into bg.stickerBorderWidth, the stroke width of the sticker outline.
         */
        float stickerBorderStart, stickerBorderEnd;
        float stickerRadiusStart, stickerRadiusEnd;

        // styles
        TextStyleItem defaultStyle;
        TextStyleItem alternateStyle;
        /**
         * Styles offered for this font; styles[0] is the fallback in pickStyle.
         */
        TextStyleItem[] styles;

        // internal progress storage
        private float progress;

        @Override
        public final Typeface getTypeface() {
            return typeface;
        }

        /**
         * Writes this font into style by computing start + (end - start) * progress for each pair.
         * For example, Retro at progress 0.5 gives lineSpacingAdd = 9 + 27 * 0.5 = 22.5.
         */
        @Override
        public final void apply(TextStickerStyle style) {
            style.typeface = typeface;
            style.lineSpacingAdd = fontSizeStart + (fontSizeEnd - fontSizeStart) * progress;
            style.lineSpacingMultiplier = lineSpacing;
            TextShadow sh = style.shadow;
            // Blur is truncated to an int before the 25 cap is applied. For example, if
            // Screen.dp(7) is 28, progress 1 gives 28, which is capped to 25.
            sh.blurRadius = (int) (shadowRadiusStart + (shadowRadiusEnd - shadowRadiusStart) * progress);
            if (sh.blurRadius > 25.f) {
                sh.blurRadius = 25.f;
            }
            sh.offsetX = shadowOffsetX;
            sh.offsetY = shadowOffsetY;
            TextBackgroundInfo bg = style.background;
            // Border width is set whatever the outline; fonts that leave the sticker fields unset
            // produce 0.
            bg.stickerBorderWidth = stickerBorderStart + (stickerBorderEnd - stickerBorderStart) * progress;
            bg.rounded = rounded;
            // Only the padding and radius for the outline already in bg are written; with NONE,
            // the previous values are left as they were.
            if (bg.outline == TextBackgroundInfo.Outline.STICKER) {
                // Casts truncate toward zero. For example, Classic at progress 0.5, with 8dp = 24
                // and 30dp = 90, gives 24 + 66 * 0.5 = 57.
                bg.paddingLeft = (int) (stickerPadLeftStart + (stickerPadLeftEnd - stickerPadLeftStart) * progress);
                bg.paddingTop = (int) (stickerPadTopStart + (stickerPadTopEnd - stickerPadTopStart) * progress);
                bg.paddingRight = (int) (stickerPadRightStart + (stickerPadRightEnd - stickerPadRightStart) * progress);
                bg.paddingBottom = (int) (stickerPadBottomStart + (stickerPadBottomEnd - stickerPadBottomStart) * progress);
                bg.cornerRadius = stickerRadiusStart + (stickerRadiusEnd - stickerRadiusStart) * progress;
            } else if (bg.outline == TextBackgroundInfo.Outline.LINE) {
                bg.paddingLeft = (int) (linePadLeftStart + (linePadLeftEnd - linePadLeftStart) * progress);
                bg.paddingTop = (int) (linePadTopStart + (linePadTopEnd - linePadTopStart) * progress);
                bg.paddingRight = (int) (linePadRightStart + (linePadRightEnd - linePadRightStart) * progress);
                bg.paddingBottom = (int) (linePadBottomStart + (linePadBottomEnd - linePadBottomStart) * progress);
                bg.cornerRadius = lineRadiusStart + (lineRadiusEnd - lineRadiusStart) * progress;
            }
            // The font's key is stored as style.fontName.
            style.fontName = getKey();
        }

        abstract String getKey();

        @Override
        public final TextStyleItem[] getStyles() {
            return styles;
        }

        /**
         * Chooses the style to keep when switching to this font. Null gives styles[0], and a style
         * with the same id maps to this font's own instance. Otherwise NoneStyle maps to
         * defaultStyle and anything else to alternateStyle. For example, Classic's StickerStyle
         * (id 3) is absent from Marker, so Marker returns its NeonStyle.
         */
        @Override
        public final TextStyleItem pickStyle(TextStyleItem prevStyle) {
            if (prevStyle == null) {
                return styles[0];
            }
            for (TextStyleItem s : styles) {
                if (s.equals(prevStyle)) {
                    return s;
                }
            }
            // Falls back to styles[0] if a preset left the chosen style null.
            TextStyleItem s = prevStyle instanceof TextStylePresets.NoneStyle ? defaultStyle : alternateStyle;
            return s == null ? styles[0] : s;
        }

        @Override
        public final void setProgress(float progress) {
            this.progress = progress;
        }

        /**
         * maxWidth times scale; for example, Retro's 1.4 gives the pixel value of 112dp.
         */
        @Override
        public final float getMaxWidth() {
            return TextFonts.maxWidth * scale;
        }

        @Override
        public final float getPadding() {
            return TextFonts.padding * scale;
        }

    }

    /**
     * Rodchenko typeface at scale 1.4 with None and Solid styles. Its lineSpacingAdd range is
     * given as raw pixels, 9 to 36, and its bottom line padding stays 0 at every progress.
     */
    private static final class RetroFont extends BaseFont {

        public RetroFont() {
            defaultStyle = new TextStylePresets.NoneStyle();
            alternateStyle = new TextStylePresets.SolidStyle();
            styles = new TextStyleItem[]{defaultStyle, alternateStyle};
            typeface = PickerFonts.getRodchenko();
            scale = 1.4f;
            fontSizeStart = 9;
            fontSizeEnd = 36;
            lineSpacing = 1.0f;

            linePadLeftStart = Screen.dp(4);
            linePadTopStart = Screen.dp(9);
            linePadRightStart = Screen.dp(4);
            linePadBottomStart = 0;

            linePadLeftEnd = Screen.dp(24.0f);
            linePadTopEnd = Screen.dp(36.0f);
            linePadRightEnd = Screen.dp(24.0f);
            linePadBottomEnd = 0;

            rounded = true;

            lineRadiusStart = 0;
            lineRadiusEnd = 0;
        }

        @Override
        final String getKey() {
            return "retro";
        }
    }

    /**
     * DIN typeface at scale 1.46. Bottom line padding runs from 0 to -6dp, so it turns negative as
     * progress rises, about -3dp at progress 0.5.
     */
    private static final class PosterFont extends BaseFont {
        private PosterFont() {
            defaultStyle = new TextStylePresets.NoneStyle();
            alternateStyle = new TextStylePresets.SolidStyle();
            styles = new TextStyleItem[]{defaultStyle, alternateStyle};
            typeface = PickerFonts.getDin();
            scale = 1.46f;
            fontSizeStart = Screen.dp(4);
            fontSizeEnd = Screen.dp(8);
            lineSpacing = 1.f;

            linePadLeftStart = Screen.dp(2);
            linePadTopStart = Screen.dp(2.0f);
            linePadRightStart = Screen.dp(2);
            linePadBottomStart = 0;

            linePadLeftEnd = Screen.dp(10);
            linePadTopEnd = Screen.dp(5.0f);
            linePadRightEnd = Screen.dp(10);
            linePadBottomEnd = -Screen.dp(6);

            rounded = false;

            lineRadiusStart = 0;
            lineRadiusEnd = 0;
        }

        @Override
        final String getKey() {
            return "poster";
        }
    }

    /**
     * Scale 0.69 gives the narrowest max width among the presets, 80dp * 0.69 = 55.2dp. Line
     * padding is vertical only, growing from 1dp to 4dp.
     */
    private static final class TypewriterFont extends BaseFont {
        private TypewriterFont() {
            defaultStyle = new TextStylePresets.NoneStyle();
            alternateStyle = new TextStylePresets.SolidStyle();
            styles = new TextStyleItem[]{defaultStyle, alternateStyle};
            typeface = PickerFonts.getGora();
            scale = 0.69f;
            fontSizeStart = Screen.dp(5.0f);
            fontSizeEnd = Screen.dp(22);
            lineSpacing = 1.f;

            linePadLeftStart = 0;
            linePadTopStart = Screen.dp(1);
            linePadRightStart = 0;
            linePadBottomStart = Screen.dp(1);

            linePadLeftEnd = 0;
            linePadTopEnd = Screen.dp(4);
            linePadRightEnd = 0;
            linePadBottomEnd = Screen.dp(4);

            rounded = false;

            lineRadiusStart = 0;
            lineRadiusEnd = 0;
        }

        @Override
        final String getKey() {
            return "typewriter";
        }
    }

    /**
     * Line padding grows only on the top (2dp to 12dp) and the right (1.5dp to 8dp); left and
     * bottom stay 0.
     */
    private static final class ItalicsFont extends BaseFont {
        private ItalicsFont() {
            defaultStyle = new TextStylePresets.NoneStyle();
            alternateStyle = new TextStylePresets.SolidStyle();
            styles = new TextStyleItem[]{defaultStyle, alternateStyle};
            typeface = PickerFonts.getTtCommons();
            scale = 1.03f;
            fontSizeStart = 0;
            fontSizeEnd = 0;
            lineSpacing = 1.f;

            linePadLeftStart = 0;
            linePadTopStart = Screen.dp(2);
            linePadRightStart = Screen.dp(1.5f);
            linePadBottomStart = 0;

            linePadLeftEnd = 0;
            linePadTopEnd = Screen.dp(12);
            linePadRightEnd = Screen.dp(8);
            linePadBottomEnd = 0;

            rounded = true;

            lineRadiusStart = 0;
            lineRadiusEnd = 0;
        }

        @Override
        final String getKey() {
            return "italics";
        }
    }

    /**
     * Sets no line or sticker values, so every padding and radius it writes is 0. Lines are spaced
     * at 0.8, and its alternate is NeonStyle, which uses a shadow instead of a background.
     */
    private static final class MarkerFont extends BaseFont {
        private MarkerFont() {
            defaultStyle = new TextStylePresets.NoneStyle();
            alternateStyle = new TextStylePresets.NeonStyle();
            styles = new TextStyleItem[]{defaultStyle, alternateStyle};
            typeface = PickerFonts.getAmatic();
            scale = 1.7f;
            fontSizeStart = 0;
            fontSizeEnd = 0;
            lineSpacing = 0.8f;
        }

        @Override
        final String getKey() {
            return "marker";
        }
    }

    /**
     * Line radius rises from 3dp to 20dp with progress, along with horizontal padding from 6.6dp
     * to 30.8dp.
     */
    private static final class CursiveFont extends BaseFont {
        private CursiveFont() {
            defaultStyle = new TextStylePresets.NoneStyle();
            alternateStyle = new TextStylePresets.SolidStyle();
            styles = new TextStyleItem[]{defaultStyle, alternateStyle};
            typeface = PickerFonts.getPacifico();
            scale = 1.1f;
            fontSizeStart = 0;
            fontSizeEnd = 0;
            lineSpacing = 1.f;

            linePadLeftStart = Screen.dp(6.6f);
            linePadTopStart = Screen.dp(2.2f);
            linePadRightStart = Screen.dp(6.6f);
            linePadBottomStart = Screen.dp(2.2f);

            linePadLeftEnd = Screen.dp(30.8f);
            linePadTopEnd = Screen.dp(6.6f);
            linePadRightEnd = Screen.dp(30.8f);
            linePadBottomEnd = Screen.dp(6.6f);

            rounded = true;

            lineRadiusStart = Screen.dp(3);
            lineRadiusEnd = Screen.dp(20);

        }

        @Override
        final String getKey() {
            return "cursive";
        }
    }

    /**
     * The only preset that offers all four background styles and the only one that sets sticker
     * values, so StickerStyle gets nonzero padding, radius and border only here. Scale keeps its
     * default of 1.
     */
    private static final class ClassicFont extends BaseFont {
        private ClassicFont() {

            styles = new TextStyleItem[]{
                    new TextStylePresets.NoneStyle(),
                    new TextStylePresets.SolidStyle(),
                    new TextStylePresets.AlphaStyle(),
                    new TextStylePresets.StickerStyle()
            };
            defaultStyle = styles[0];
            alternateStyle = styles[1];
            typeface = PickerFonts.getBold();
            fontSizeStart = 0;
            fontSizeEnd = 0;
            lineSpacing = 1.f;

            linePadLeftStart = Screen.dp(5);
            linePadTopStart = Screen.dp(3);
            linePadRightStart = Screen.dp(5);
            linePadBottomStart = Screen.dp(3);
            linePadLeftEnd = Screen.dp(28);
            linePadTopEnd = Screen.dp(20);
            linePadRightEnd = Screen.dp(24);
            linePadBottomEnd = Screen.dp(28);
            rounded = true;
            lineRadiusStart = Screen.dp(2);
            lineRadiusEnd = Screen.dp(16);

            stickerPadLeftStart = Screen.dp(8);
            stickerPadTopStart = Screen.dp(4);
            stickerPadRightStart = Screen.dp(8);
            stickerPadBottomStart = Screen.dp(4);
            stickerPadLeftEnd = Screen.dp(30);
            stickerPadTopEnd = Screen.dp(18);
            stickerPadRightEnd = Screen.dp(30);
            stickerPadBottomEnd = Screen.dp(18);
            stickerRadiusStart = Screen.dp(12);
            stickerRadiusEnd = Screen.dp(80);
            stickerBorderStart = Screen.dp(1.7f);
            stickerBorderEnd = Screen.dp(10.0f);
        }

        @Override
        final String getKey() {
            return "classic";
        }
    }
}
