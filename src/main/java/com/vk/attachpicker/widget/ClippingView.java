package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Property;

/**
 * The image that flies between a grid cell and the viewer: drawn with its sides (horizontal clip)
 * and its top and bottom cut off by the clip values, which the open/close animations move.
 */
public class ClippingView extends LocalImageView {

    public static final Property<ClippingView, Integer> CLIP_HORIZONTAL = new Property<ClippingView, Integer>(Integer.class, "clipHorizontal") {
        @Override
        public Integer get(ClippingView view) {
            return view.clipHorizontal;
        }

        @Override
        public void set(ClippingView view, Integer value) {
            view.setClipHorizontal(value);
        }
    };

    public static final Property<ClippingView, Integer> CLIP_TOP = new Property<ClippingView, Integer>(Integer.class, "clipTop") {
        @Override
        public Integer get(ClippingView view) {
            return view.clipTop;
        }

        @Override
        public void set(ClippingView view, Integer value) {
            view.clipTop = value;
            view.invalidate();
        }
    };

    public static final Property<ClippingView, Integer> CLIP_BOTTOM = new Property<ClippingView, Integer>(Integer.class, "clipBottom") {
        @Override
        public Integer get(ClippingView view) {
            return view.clipBottom;
        }

        @Override
        public void set(ClippingView view, Integer value) {
            view.clipBottom = value;
            view.invalidate();
        }
    };

    private int clipHorizontal;
    private int clipTop;
    private int clipBottom;

    public ClippingView(Context context) {
        super(context);
    }

    public ClippingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** full: the large copy (the viewer's page), else the grid's small one. */
    public void setEntry(com.vk.mediastore.MediaStoreEntry entry, boolean full) {
        load(entry, !full);
    }

    public void setClipHorizontal(int clip) {
        clipHorizontal = clip;
        invalidate();
    }

    /** Clips top and bottom alike. */
    public void setClipVertical(int clip) {
        clipTop = clip;
        clipBottom = clip;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(clipHorizontal, clipTop, getWidth() - clipHorizontal, getHeight() - clipBottom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
