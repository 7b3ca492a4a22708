/*
 * Mutable set of text-sticker appearance values that the dialog edits in place and the sticker
 * reads for layout and drawing. The font-based constructor starts size at (maxWidth + padding) / 3
 * of the font, for example (100 + 20) / 3 = 40, then lets the font fill its own fields.
 */
package com.vk.attachpicker.stickers.text;

import android.graphics.Typeface;
import android.text.Layout;

public final class TextStickerStyle
{
    public String fontPath;
    public Typeface typeface;
    public String fontName;
    public final TextBackgroundInfo background = new TextBackgroundInfo();
    public final TextShadow shadow = new TextShadow();
    public int fillColor;
    public int outlineColor;
    public int selectedColor;

    public float size;
    public Layout.Alignment alignment;
    public float lineSpacingMultiplier;
    public float lineSpacingAdd;
    
    TextStickerStyle(TextFont font, int color, Layout.Alignment alignment)
    {
        this((font.getMaxWidth() + font.getPadding()) / 3f, color, alignment);
        font.apply(this);
    }

    private TextStickerStyle()
    {
    }

    private TextStickerStyle(float size, int color, Layout.Alignment alignment)
    {
        this.size = size;
        this.selectedColor = color;
        this.alignment = alignment;
    }

    /**
     * Carries over typeface, outlineColor, size and selectedColor; other fields keep their
     * defaults, and alignment is always set to centre.
     */
    public final TextStickerStyle copy()
    {
        TextStickerStyle style = new TextStickerStyle();
        style.typeface = this.typeface;
        style.outlineColor = this.outlineColor;
        style.size = this.size;
        style.selectedColor = this.selectedColor;
        style.alignment = Layout.Alignment.ALIGN_CENTER;
        return style;
    }
}
