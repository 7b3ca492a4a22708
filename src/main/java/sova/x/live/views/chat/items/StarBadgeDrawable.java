/*
 * Drawable used behind a highlighted name: a rounded pill in the accent color with a soft black
 * shadow, and a star bitmap from resources drawn near its right end. The constructor prepares both
 * paints and decodes the bitmap once, and draw only lays them out inside the current bounds.
 */
package sova.x.live.views.chat.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import sova.x.Density;
import sova.x.R;

public final class StarBadgeDrawable extends Drawable {
    private Paint fillPaint;
    /**
     * A 5dp blur with no offset, so the shadow spreads evenly around the pill.
     */
    private int shadowRadius = Density.dp(5.0f);
    private int shadowColor = Color.BLACK;
    private Bitmap starBitmap;
    private Paint shadowPaint;
    private int accentColor = Color.YELLOW;

    public StarBadgeDrawable(Context context) {
        // The resource accent color replaces the yellow default; shadowPaint paints the pill in
        // that color, and fillPaint only draws the bitmap.
        accentColor = ContextCompat.getColor(context, R.color.accent_blue);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(accentColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        starBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_10);
    }

    // Pill-shaped background with the star icon near its right edge
    @Override
    public final void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(0, 0, bounds.right, bounds.bottom);
        // Half the height as the corner radius makes both ends semicircles; the integer division
        // drops an odd pixel, so a height of 41 gives 20.
        float radius = (bounds.bottom - bounds.top) / 2;
        int shadowOffset = Density.dp(.5f);
        canvas.drawRoundRect(rect, radius, radius, shadowPaint);
        // The star sits its own width plus 0.7 of the radius in from the right edge, centered
        // vertically and moved down by half a dp; with width 100, radius 20 and a 10px star, x =
        // 100 - 10 - 14 = 76.
        canvas.drawBitmap(starBitmap, bounds.right - starBitmap.getWidth() - (int) (radius * .7f), shadowOffset + ((bounds.bottom - bounds.top - starBitmap.getHeight()) / 2), fillPaint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        // Translucent because the rounded corners and the shadow leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
