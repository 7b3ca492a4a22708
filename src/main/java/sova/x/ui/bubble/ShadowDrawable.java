/*
 * Paints a rounded white card with a soft shadow around it, or, in flat mode, a white band with
 * shadow strips only above and below it. The dirty flag is set at construction and on every bounds
 * change. While it is set, draw rebuilds the content rectangle, the corner path and both gradient
 * shaders before painting. Draw then stamps one quarter-ring corner and one straight strip,
 * rotating and translating the canvas to repeat them on each side, and finally fills the content
 * white, shifted upward so more shadow shows below. getPadding reports matching insets so content
 * sits inside the card.
 */
package sova.x.ui.bubble;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;

import me.brasavel.appkit.utils.Dimens;

public final class ShadowDrawable extends Drawable {

    /**
     * Both gradients fade from this translucent color to edgeColor, which has zero alpha, so the
     * shadow is fully transparent at its outer rim.
     */
    private final int centerColor = 0x19000000;
    private final int edgeColor = 0;

    /**
     * Shadow band thickness in pixels, shared by padding, the corner path, both shaders and the
     * white-fill offsets.
     */
    private float shadowSize;

    private Path path;

    /**
     * Bounds inset by shadowSize on every side; recomputed only while dirty, so draw must leave it
     * unchanged after its temporary adjustments.
     */
    private final RectF contentRect;

    private final RectF arcRect = new RectF();

    /**
     * Starts true so the first draw builds the path and shaders.
     */
    private boolean dirty = true;

    private float radius;

    /**
     * When true, no corners or side strips are drawn and no horizontal padding is reported.
     */
    private final boolean flat;

    private Paint shadowPaint;

    private Paint edgePaint;

    private Paint whitePaint;

    public ShadowDrawable(int _flags, float _radius, boolean _flat) {
        shadowSize = Dimens.dp(1.66f) * 1.5f;
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        whitePaint.setColor(0xFFFFFFFF);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setDither(true);

        radius = _radius;
        contentRect = new RectF();

        edgePaint = new Paint(shadowPaint);

        flat = _flat;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        dirty = true;
    }

    @Override
    public final boolean getPadding(@NonNull Rect padding) {
        // Example with shadowSize 7.5: top is ceil(2.5) = 3, left and right are ceil(7.5 - 3) = 5
        // unless flat, and bottom is ceil(7.5) = 8, matching the upward lift of the white fill in
        // draw.
        int vOffset = (int) Math.ceil((shadowSize * 0.33333334f));
        int hOffset = flat ? 0 : (int) Math.ceil((shadowSize - vOffset));

        padding.set(hOffset, vOffset, hOffset, (int) Math.ceil(shadowSize));
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (dirty) {
            Rect bounds = getBounds();

            contentRect.set((float)bounds.left + shadowSize, (float)bounds.top + shadowSize, (float)bounds.right - shadowSize, (float)bounds.bottom - shadowSize);

            // rect bounds the corner circle around the origin; rectf grows it by shadowSize to
            // form the outer edge of the shadow ring.
            RectF rect = new RectF(-radius, -radius, radius, radius);
            RectF rectf = new RectF(rect);
            rectf.inset(-shadowSize, -shadowSize);

            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }

            // Starting on the inner circle at the left, the path steps out by shadowSize, follows
            // the outer arc from 180° to 270° and returns along the inner arc, closing a quarter
            // ring for the top-left corner.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(-radius, 0.0F);
            path.rLineTo(-shadowSize, 0.0F);

            path.arcTo(rectf, 180.0F, 90.0F, false);
            path.arcTo(rect, 270.0F, -90.0F, false);
            path.close();

            // Stop where fading begins: radius 10 and shadowSize 5 give 0.667, so the color stays
            // solid up to the inner circle and fades across the 5-pixel band.
            float s = radius / (radius + shadowSize);

            shadowPaint.setShader(new RadialGradient(0, 0, radius + shadowSize, new int[]{centerColor, centerColor, edgeColor}, new float[]{0.0F, s, 1.0F}, Shader.TileMode.CLAMP));
            edgePaint.setShader(new LinearGradient(0, -radius + shadowSize, 0, -radius - shadowSize, new int[]{centerColor, centerColor, edgeColor}, new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));

            dirty = false;
        }

        int checkpoint = canvas.save();

        // f2 is the room two corner rings take, so each strip is the bounds size minus f2; f3 is
        // the ring's outer edge.
        float f2 = 2.0F * (radius + shadowSize);
        float f3 = -radius - shadowSize;

        Rect bounds = getBounds();

        if (!flat) {
            // Origin moves to the top-left corner's circle center; each later rotate and translate
            // puts the same path and strip on the next corner and side.
            canvas.translate((contentRect.left + radius), (contentRect.top + radius));
            canvas.drawPath(path, shadowPaint);
            canvas.drawRect(0.0F, f3, bounds.width() - f2, -radius, edgePaint);
            canvas.rotate(180.0F);
            canvas.translate(-bounds.width() + f2, -bounds.height() + f2);
            canvas.drawPath(path, shadowPaint);
            canvas.drawRect(0.0F, f3, bounds.width() - f2, -radius + shadowSize, edgePaint);
            canvas.rotate(90.0F);
            canvas.translate(0.0F, -bounds.width() + f2);
            canvas.drawPath(path, shadowPaint);
            canvas.drawRect(0.0F, f3, bounds.height() - f2, -radius, edgePaint);
            canvas.rotate(180F);
            canvas.translate(-bounds.height() + f2, -bounds.width() + f2);
            canvas.drawPath(path, shadowPaint);
            canvas.drawRect(0.0F, f3, bounds.height() - f2, -radius, edgePaint);
        } else {
            // Flat mode draws full-width strips only, one above the content and, after the 180°
            // turn, one below it.
            canvas.translate(0.0F, (contentRect.top + radius));
            canvas.drawRect(0.0F, f3, bounds.width(), -radius, edgePaint);
            canvas.rotate(180.0F);

            canvas.translate(-bounds.right, -bounds.height() + f2);
            canvas.drawRect(0.0F, f3, bounds.width(), -radius + shadowSize, edgePaint);
        }

        canvas.restoreToCount(checkpoint);

        if (!flat) {
            int checkpoint2 = canvas.save();
            float viewOffsetY;
            // The fill is lifted by two thirds of shadowSize, its bottom extended by the same
            // amount and its sides widened by the remaining third.
            canvas.translate(0.0F, -(viewOffsetY = shadowSize * 0.6666666F));

            contentRect.bottom += viewOffsetY;

            float viewOffsetX = shadowSize - viewOffsetY;

            contentRect.left -= viewOffsetX;
            contentRect.right += viewOffsetX;
            contentRect.top = Math.round(contentRect.top);
            contentRect.bottom = Math.round(contentRect.bottom);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                canvas.drawRoundRect(contentRect, radius, radius, this.whitePaint);
            } else {
                // Manual rounded rect: four corner arcs plus three filling rects
                f2 = 2.0F * radius;
                // Example: a 100 by 60 content rect with radius 10 gives f3 = 80 and f4 = 40; the
                // 20-pixel arc square moves right 80, down 40, then left 80, visiting the corners
                // clockwise.
                f3 = contentRect.width() - f2;
                float f4 = contentRect.height() - f2;
                arcRect.set(contentRect.left, contentRect.top, contentRect.left + f2, contentRect.top + f2);
                canvas.drawArc(arcRect, 180.0F, 90.0F, true, whitePaint);
                arcRect.offset(f3, 0.0F);
                canvas.drawArc(arcRect, 270.0F, 90.0F, true, whitePaint);
                arcRect.offset(0.0F, f4);
                canvas.drawArc(arcRect, 0.0F, 90.0F, true, whitePaint);
                arcRect.offset(-f3, 0.0F);
                canvas.drawArc(arcRect, 90.0F, 90.0F, true, whitePaint);

                // The top band and bottom band fill between the corners; the third rect covers the
                // full-width middle.
                canvas.drawRect(this.contentRect.left + this.radius, this.contentRect.top, this.contentRect.right - this.radius, this.contentRect.top + this.radius, this.whitePaint);
                canvas.drawRect(this.contentRect.left + this.radius, this.contentRect.bottom - this.radius, this.contentRect.right - this.radius, this.contentRect.bottom, this.whitePaint);
                canvas.drawRect(this.contentRect.left, this.contentRect.top + this.radius, contentRect.right, contentRect.bottom - this.radius, this.whitePaint);
            }

            // Undo the adjustments so contentRect again equals the inset bounds for the next draw,
            // which does not recompute it unless dirty.
            contentRect.bottom -= viewOffsetY;
            contentRect.left += viewOffsetX;
            contentRect.right -= viewOffsetX;

            canvas.translate(0.0F, viewOffsetY);
            canvas.restoreToCount(checkpoint2);
        } else {
            float fOffset = shadowSize * 0.6666666F;
            // The white fill spans the whole canvas width, from two thirds of shadowSize above the
            // content top down to its bottom.
            canvas.drawRect(0.0F, contentRect.top - fOffset, canvas.getWidth(), contentRect.bottom, whitePaint);
        }
    }

    /**
     * Truncates toward zero, so a radius of 10.7 reports 10.
     */
    public final int getRadius() {
        return (int) radius;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
