/*
 * Blends a frame layout's children against a drawable mask; setMask and setPorterMode store the
 * mask and the blend paint and ask for a redraw, and dispatchDraw composites the children onto the
 * mask in offscreen layers.
 */
package sova.x.live.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws its children through a mask drawable: the children are composited onto the mask with the
 * PorterDuff mode whose ordinal is set (5, SRC_IN, keeps them only where the mask is opaque).
 */
public class MaskableFrameLayout extends FrameLayout {

    private final Paint porterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable private Drawable mask;

    public MaskableFrameLayout(Context context) {
        this(context, null);
    }

    public MaskableFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setPorterMode(5);
    }

    public void setPorterMode(int mode) {
        // The mode indexes PorterDuff.Mode.values(), so a value below 0 or past the last mode
        // throws ArrayIndexOutOfBoundsException.
        porterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.values()[mode]));
        invalidate();
    }

    public void setMask(@Nullable Drawable mask) {
        this.mask = mask;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mask == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // The mask is drawn into a fresh layer first, and the children into a second layer saved
        // with porterPaint, so restoring that layer blends them onto the mask by the paint's mode.
        int outer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        mask.setBounds(0, 0, getWidth(), getHeight());
        mask.draw(canvas);
        int inner = canvas.saveLayer(0, 0, getWidth(), getHeight(), porterPaint);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(inner);
        canvas.restoreToCount(outer);
    }
}
