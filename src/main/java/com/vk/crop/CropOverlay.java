package com.vk.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Property;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * The crop box drawn over the image: the area outside it is dimmed, with grid lines inside while
 * the user adjusts it. Its corners are (x0, y0) and (x1, y1) in view pixels.
 */
public abstract class CropOverlay extends View implements CropGeometry {

    public interface OnCropChangeListener {
        /** The user changed the box. */
        void onCropChange();

        /** The user let the box go. */
        void onCropChangeEnd();
    }

    public static final Property<CropOverlay, Float> X0 = new Corner("x0", 0);
    public static final Property<CropOverlay, Float> Y0 = new Corner("y0", 1);
    public static final Property<CropOverlay, Float> X1 = new Corner("x1", 2);
    public static final Property<CropOverlay, Float> Y1 = new Corner("y1", 3);

    protected final float padding = Screen.dp(16);
    /** Room above the box (status bar inset included); below 0 the padding is used. */
    protected float topSidePadding = -1;
    protected final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float x0, y0, x1, y1;
    protected boolean linesVisible;
    protected boolean touchEnabled = true;
    protected OnCropChangeListener listener;

    public CropOverlay(Context context) {
        super(context);
        dimPaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Screen.dp(1));
    }

    public void setOnCropChangeListener(OnCropChangeListener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Shows the grid lines and dims the outside more while the box is being adjusted. */
    public void setLinesAndTransparentOverlayVisible(boolean visible) {
        linesVisible = visible;
        invalidate();
    }

    /** The largest box of this aspect (width / height) centred in the view, inside the padding. */
    public RectF getTargetCropRect(float aspect) {
        float topRoom = topSidePadding >= 0 ? topSidePadding : padding;
        float width = Math.max(0, getWidth() - 2 * padding);
        float height = Math.max(0, getHeight() - topRoom - padding);
        if (aspect > 0 && height > 0) {
            if (width / height > aspect) {
                width = height * aspect;
            } else {
                height = width / aspect;
            }
        }
        float left = (getWidth() - width) / 2f;
        float top = topRoom + (getHeight() - topRoom - padding - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    /** Room kept above the box, e.g. the padding plus the status bar inset. */
    public void setTopSidePadding(float topSidePadding) {
        this.topSidePadding = topSidePadding;
        invalidate();
    }

    /** Puts the box at its target place for this aspect. */
    public void updateCrop(float aspect) {
        setCropRect(getTargetCropRect(aspect));
    }

    /** A new aspect ratio for the box; 0 follows the image's aspect. */
    public void setCropRatio(float imageAspect, float ratio, boolean animate) {
        RectF target = getTargetCropRect(ratio > 0 ? ratio : imageAspect);
        if (!animate) {
            setCropRect(target);
            if (listener != null) {
                listener.onCropChange();
                listener.onCropChangeEnd();
            }
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(this, X0, target.left), ObjectAnimator.ofFloat(this, Y0, target.top),
                ObjectAnimator.ofFloat(this, X1, target.right), ObjectAnimator.ofFloat(this, Y1, target.bottom));
        set.setDuration(200);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onCropChange();
                    listener.onCropChangeEnd();
                }
            }
        });
        set.start();
    }

    protected void setCropRect(RectF rect) {
        x0 = rect.left;
        y0 = rect.top;
        x1 = rect.right;
        y1 = rect.bottom;
        invalidate();
    }

    @Override
    public float getX0() {
        return x0;
    }

    @Override
    public float getY0() {
        return y0;
    }

    @Override
    public float getX1() {
        return x1;
    }

    @Override
    public float getY1() {
        return y1;
    }

    @Override
    public float getCenterX() {
        return (x0 + x1) / 2f;
    }

    @Override
    public float getCenterY() {
        return (y0 + y1) / 2f;
    }

    @Override
    public float getCropWidth() {
        return x1 - x0;
    }

    @Override
    public float getCropHeight() {
        return y1 - y0;
    }

    @Override
    public float getCropAspectRatio() {
        return getCropHeight() > 0 ? getCropWidth() / getCropHeight() : 0f;
    }

    @Override
    public RectF getCropRect() {
        return new RectF(x0, y0, x1, y1);
    }

    /** Draws the grid of thirds inside the box. */
    protected void drawLines(Canvas canvas) {
        if (!linesVisible) {
            return;
        }
        float w = getCropWidth() / 3f;
        float h = getCropHeight() / 3f;
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(x0 + w * i, y0, x0 + w * i, y1, linePaint);
            canvas.drawLine(x0, y0 + h * i, x1, y0 + h * i, linePaint);
        }
    }

    private static final class Corner extends Property<CropOverlay, Float> {
        private final int index;

        Corner(String name, int index) {
            super(Float.class, name);
            this.index = index;
        }

        @Override
        public Float get(CropOverlay overlay) {
            switch (index) {
                case 0: return overlay.x0;
                case 1: return overlay.y0;
                case 2: return overlay.x1;
                default: return overlay.y1;
            }
        }

        @Override
        public void set(CropOverlay overlay, Float value) {
            switch (index) {
                case 0: overlay.x0 = value; break;
                case 1: overlay.y0 = value; break;
                case 2: overlay.x1 = value; break;
                default: overlay.y1 = value; break;
            }
            overlay.invalidate();
        }
    }
}
