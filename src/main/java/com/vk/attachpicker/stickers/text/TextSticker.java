/*
 * Renders styled text as a movable sticker and exposes its line geometry to a highlight
 * background. The constructor builds a TextPaint from a TextStickerStyle and hands off to
 * updateText. updateText reapplies the style to the paint, rebuilds a StaticLayout wrapped at
 * maxWidth, measures the widest line, shifts the sticker so the text stays anchored when its size
 * changes, and recreates the background from the style. draw offsets the canvas by alignment, then
 * paints the background and the layout at the sticker's alpha. The TextLayout methods all read the
 * current layout, which the background queries through setLayout(this).
 */
package com.vk.attachpicker.stickers.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.vk.attachpicker.stickers.Sticker2;
import com.vk.stories.views.render.highlight.OverridableHighlight;
import com.vk.stories.views.render.highlight.TextLayout;

public class TextSticker extends Sticker2 implements TextLayout
{
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Wrap width passed to every StaticLayout; draw also uses it to offset centred and
	 * opposite-aligned text.
	 */
	private final int     maxWidth;
	private final TextPaint      textPaint;
	private       StaticLayout   layout;
	private       String         text;
	private       TextStickerStyle style;
	/**
	 * Width of the widest laid-out line, recomputed on each updateText; it can be narrower than
	 * maxWidth.
	 */
	private float textWidth;
    
	/**
	 * Highlight drawn behind the text; null whenever TextBackgroundInfo.createBackground yields
	 * none for the style.
	 */
	private OverridableHighlight background = null;
	
	public TextSticker(int _maxWidth, String _text, TextStickerStyle _style)
	{
        maxWidth = _maxWidth;
        this.style = _style;
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(style.typeface);
		paint.setColor(style.fillColor);
		paint.setTextSize(style.size);
		this.textPaint = paint;
        applyShadow();
		fillPaint.setStyle(Paint.Style.FILL);

		background = TextBackgroundInfo.createBackground(_style.background);
		
		// layout is still null here, so this first updateText builds the layout without any
		// re-anchoring shift.
		updateText(_style, _text);
	}

	/**
	 * Copy shares the style object with the source, but builds its own TextPaint, layout and
	 * background.
	 */
	public TextSticker(TextSticker _sticker)
	{
        maxWidth = _sticker.maxWidth;
        style = _sticker.style;

        // The paint is copied from the source, but updateText reapplies colour, size, typeface and
        // shadow from the style anyway.
        this.textPaint = new TextPaint(_sticker.textPaint);
		fillPaint.setStyle(Paint.Style.FILL);
		background = null;
        // With background null, updateText skips the old-background step and builds a fresh
        // background from the shared style.
        updateText(_sticker.style, _sticker.text);
	}

	public final String getText()
    {
        return text;
    }
    public final TextStickerStyle getStyle()
    {
        return style;
    }

	/**
	 * When disabled, the shadow is cleared with zero arguments, so a shadow from an earlier style
	 * does not linger on the reused paint.
	 */
	private void applyShadow()
    {
        TextShadow shadow = style.shadow;
        if(shadow.enabled)
            textPaint.setShadowLayer(shadow.blurRadius, shadow.offsetX, shadow.offsetY, shadow.color);
        else
            textPaint.setShadowLayer(0,0,0,0);
    }

	public final void updateText(TextStickerStyle styles, String _text)
	{
        // A null style leaves the sticker untouched, including its text, even when _text differs.
        if(styles == null)
            return;
        
        this.style = styles;
        textPaint.setColor(style.fillColor);
        textPaint.setTextSize(style.size);
        textPaint.setTypeface(style.typeface);
        applyShadow();

	    // Null text is shown as an ellipsis so the layout always has content to measure.
	    text = _text == null ? "..." : _text;

	    // These stay zero on the first call, which skips the re-anchoring block below.
	    float prevWidth = 0f;
	    float prevHeight = 0f;
	    if (layout != null)
        {
            prevWidth = getTextWidth();
            prevHeight = getTextHeight();
        }

        layout = new StaticLayout(text,
                textPaint,
                maxWidth,
                style.alignment,
                style.lineSpacingMultiplier,
                style.lineSpacingAdd, false);

        textWidth = 0f;
        for (int i = 0; i < layout.getLineCount(); i++)
        {
            final float lineWidth = layout.getLineWidth(i);
            if (textWidth < lineWidth)
                textWidth = (int) lineWidth;
        }

        // keep the text anchored to its previous position after the size changed
        if (prevWidth != 0 && prevHeight != 0)
        {
            // The vertical shift keeps the centre fixed: a height change from 200 to 140 gives dy
            // 30. Centred text shifts by half the width change, opposite-aligned text by the full
            // change, and normal-aligned text keeps its left edge (dx 0).
            float dx = 0f;
            float dy = (prevHeight - getTextHeight()) / 2f;

            if (style.alignment == Layout.Alignment.ALIGN_CENTER)
                dx = (prevWidth - getTextWidth()) / 2f;
            else if (style.alignment == Layout.Alignment.ALIGN_OPPOSITE)
                dx = prevWidth - getTextWidth();

            // The translation runs between rotating by the current rotation and rotating back,
            // both about the new text centre.
            float rotation = getRotation();
            rotate(rotation, getTextWidth() / 2, getTextHeight() / 2);
            translate(dx, dy);
            rotate(-rotation, getTextWidth() / 2, getTextHeight() / 2);
        }

        if(background != null)
            background.setLayout(this);

        // The background is rebuilt from the new style on every update and then pointed at this
        // sticker for its line geometry.
        background = TextBackgroundInfo.createBackground(styles.background);
        
        if(layout != null && background != null)
            background.setLayout(this);
	}

	@Override
	public final void draw(Canvas canvas)
    {
        // Nothing is drawn before a layout exists.
        if(layout == null) return;
        final int saveCount = canvas.save();

        // StaticLayout places lines within maxWidth, so the canvas moves back by the unused width:
        // with maxWidth 600 and textWidth 400, centred text shifts left 100 and opposite-aligned
        // text 200, putting the widest line at x 0.
        if (style.alignment == Layout.Alignment.ALIGN_CENTER)
            canvas.translate((textWidth - maxWidth) / 2, 0);
        else if (style.alignment == Layout.Alignment.ALIGN_OPPOSITE)
            canvas.translate(textWidth - maxWidth, 0);

        final int opacity = getAlpha();

        if (background != null)
        {
            // At full opacity any override is cleared; otherwise the sticker's alpha is forced
            // onto the background.
            if (opacity == 255)
                background.clearOverrideAlpha();
            else
                background.setOverrideAlpha(opacity);

            background.draw(canvas);
        }

        // The alpha goes onto the layout's own paint, which is textPaint, on every frame.
        layout.getPaint().setAlpha(opacity);
        layout.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

	@Override
	public final float getCornerRadius()
	{
		return 5.f;
	}

	@Override
	public final float getTextWidth()
	{
		// Widest line width, not maxWidth; 0 before a layout exists.
		return layout == null ? 0 : textWidth;
	}

	@Override
	public final float getTextHeight()
	{
		return layout == null ? 0 : layout.getHeight();
	}

	@Override
	public int getLineCount()
	{
		return layout == null ? 0 : layout.getLineCount();
	}

	@Override
	public final void getLineBounds(int line, Rect bounds)
	{
		// Needs a built layout and a line index from 0 to getLineCount() minus 1; left and right
		// are truncated to ints.
		bounds.left = (int) layout.getLineLeft(line);
		bounds.top = layout.getLineTop(line);
		bounds.right = (int) layout.getLineRight(line);
		bounds.bottom = layout.getLineBottom(line);
	}

	@Override 
	public final String getLineText(int line)
	{
		// The line's characters are cut from text using the layout's start and end offsets; before
		// a layout exists this returns an empty string.
		return layout == null ? "" : text.substring(layout.getLineStart(line), layout.getLineEnd(line));
	}

	@Override
	public float getLineSpacing()
	{
		return layout.getSpacingAdd();
	}

	@Override
	public float getMultiplier()
	{
		return layout.getSpacingMultiplier();
	}
}
