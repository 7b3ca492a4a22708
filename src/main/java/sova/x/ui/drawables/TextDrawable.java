/*
 * Draws a fixed string in bold, centered in its bounds, with the size given in sp and converted
 * using the display metrics. The intrinsic size is measured once in the constructor from the text,
 * padding and paint.
 */
package sova.x.ui.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;

public final class TextDrawable extends Drawable {

    private final Paint paint;
    private final CharSequence text;
    private final int intrinsicHeight;
    private final int intrinsicWidth;

    public TextDrawable(Resources res, CharSequence _text, int padding, float textSize, int color) {
        text = _text;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, res.getDisplayMetrics()));

        float textWidth = paint.measureText(text, 0, _text.length());

        // Width is rounded to nearest plus padding on both sides: 40.6 with padding 4 gives 41 + 8
        // = 49. Height adds padding only once to the font's line spacing.
        intrinsicWidth = (int) (textWidth + 0.5) + padding * 2;
        intrinsicHeight = paint.getFontMetricsInt(null) + padding;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect rect = getBounds();

        // Center alignment makes x the text's middle; the baseline sits 0.45 of the ascent below
        // the vertical center, placing the glyphs roughly centered.
        canvas.drawText(text.toString(),
                rect.centerX(),
                (int) (rect.centerY() + Math.abs(paint.ascent()) * 0.45f), paint);
    }

    @Override
    public void setAlpha(int i) {
        // Alpha and color filter go straight to the paint, so they take effect on the next draw.
        paint.setAlpha(i);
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
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }
}
