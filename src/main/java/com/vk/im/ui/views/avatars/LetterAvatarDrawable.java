/*
 * Draws one character centered over a background that is either a circle or a fill. Each setter
 * stores its value and calls invalidateSelf only when it changes. Alpha and color filter go to the
 * single shared paint, which draw reconfigures first for the background and then for the text on
 * every call.
 */
package com.vk.im.ui.views.avatars;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

class LetterAvatarDrawable extends Drawable {

    private final char[] text;
    private final Rect textBounds;
    private final Paint paint;
    private int textColor;
    private int backgroundColor;
    private boolean circular;
    /**
     * Drawable alpha from 0 to 255, combined with each color's own alpha when drawing.
     */
    private int alpha = 0xFF;

    public LetterAvatarDrawable() {
        text = new char[1];
        text[0] = ' ';
        textBounds = new Rect();
        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setTextSize(12.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG |
                Paint.SUBPIXEL_TEXT_FLAG);
        textColor = 0xFF000000;
        backgroundColor = 0x00000000;
        circular = false;
    }

    public void setText(char text) {
        if (this.text[0] != text) {
            this.text[0] = text;
            invalidateSelf();
        }
    }

    public void setTextColor(int textColor) {
        if (this.textColor != textColor) {
            this.textColor = textColor;
            invalidateSelf();
        }
    }

    public void setTextSize(float textSize) {
        if (paint.getTextSize() != textSize) {
            paint.setTextSize(textSize);
            invalidateSelf();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            invalidateSelf();
        }
    }

    public void setCircular(boolean circular) {
        if (this.circular != circular) {
            this.circular = circular;
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept in a field because draw sets the paint color, which resets the paint alpha.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        if (circular) {
            paint.setColor(backgroundColor);
            // Color alpha 255 with drawable alpha 128 gives 128; the circle's radius is half the
            // bounds width.
            paint.setAlpha((backgroundColor >>> 24) * alpha / 255);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX()
                    - bounds.left, paint);
        } else {
            // drawColor fills the canvas clip directly, not through the paint, so alpha and color
            // filter do not apply here.
            canvas.drawColor(backgroundColor);
        }
        paint.setColor(textColor);
        paint.setAlpha((textColor >>> 24) * alpha / 255);
        // Text bounds are relative to the baseline origin, with top negative above it; subtracting
        // left and top centers the glyph box in bounds.
        paint.getTextBounds(text, 0, text.length, textBounds);
        final float x = bounds.left + (bounds.width() - textBounds.width()) / 2 - textBounds.left;
        final float y = bounds.top + (bounds.height() - textBounds.height()) / 2 - textBounds.top;
        canvas.drawText(text, 0, text.length, x, y, paint);
    }
}
