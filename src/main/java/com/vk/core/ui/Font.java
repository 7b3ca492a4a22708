/*
 * Maps each weight to a system font family and style, and creates its Typeface on first request,
 * then caches it in the enum constant. The spans read that cached typeface and apply it to text
 * paints; FontSpan also sets a colour when drawing.
 */
package com.vk.core.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * The app's font weights, as system typefaces.
 */
public enum Font {
    Light("sans-serif-light", Typeface.NORMAL),
    Regular("sans-serif", Typeface.NORMAL),
    Medium("sans-serif-medium", Typeface.NORMAL),
    /**
     * Bold uses the regular family with the BOLD style flag, not a family of its own.
     */
    Bold("sans-serif", Typeface.BOLD);

    private final String family;
    private final int style;
    /**
     * Stays null until getTypeface first runs; after that, the same object is returned for this
     * constant.
     */
    private Typeface typeface;

    Font(String family, int style) {
        this.family = family;
        this.style = style;
    }

    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create(family, style);
        }
        return typeface;
    }

    public Typeface typeface() {
        return getTypeface();
    }

    /** Sets the text in one of the fonts. */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Font font;

        public TypefaceSpan(Font font) {
            this.font = font;
        }

        /**
         * The typeface goes into both measure and draw state, so line widths are measured with the
         * same glyphs that are drawn.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        protected void apply(Paint paint) {
            paint.setTypeface(font.getTypeface());
        }
    }

    /** Sets the text in one of the fonts and a colour. */
    public static class FontSpan extends TypefaceSpan {
        private final int color;

        public FontSpan(Font font, int color) {
            super(font);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // super sets the typeface first; the colour is set only when drawing, because it does
            // not change text metrics.
            super.updateDrawState(paint);
            paint.setColor(color);
        }
    }
}
