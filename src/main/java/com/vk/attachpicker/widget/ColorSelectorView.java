/*
 * Draws every colour of BrushColors.COLORS as a dot centred in its own equal-width slot across the
 * view, and keeps the chosen colour as an index into that array. Touch, drawing and the setters
 * all share that index. A press or drag maps the finger's x to a slot, redraws, and notifies the
 * listener only when the slot changes. setSelectedColor moves the index without notifying anyone.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.attachpicker.drawing.BrushColors;
import com.vk.core.util.Screen;

/**
 * A row of colour dots (BrushColors.COLORS); the chosen one is drawn larger with a ring. A touch
 * picks the dot under it and tells the listener.
 */
public class ColorSelectorView extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final float DOT_RADIUS = Screen.dp(9);
    private static final float RING_WIDTH = Screen.dp(2);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into BrushColors.COLORS, starting at 0, so the first colour is chosen until something
     * else is picked; getSelectedColor reads the array through it.
     */
    private int selected;
    private OnColorSelectedListener listener;

    public ColorSelectorView(Context context) {
        this(context, null);
    }

    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(RING_WIDTH);
        ring.setColor(0xFFFFFFFF);
    }

    public final void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public final int getSelectedColor() {
        return BrushColors.COLORS[selected];
    }

    /** Marks the colour as chosen (a colour not among the dots leaves the choice as it is). */
    public final void setSelectedColor(int color) {
        // Linear search: if a colour appears twice, the first index wins; the listener is not
        // called from here.
        for (int i = 0; i < BrushColors.COLORS.length; i++) {
            if (BrushColors.COLORS[i] == color) {
                selected = i;
                invalidate();
                return;
            }
        }
    }

    /**
     * Slot width per colour; for example, a 720 px wide view with 8 colours gives 90 px slots. It
     * is 0 before layout.
     */
    private float step() {
        return getWidth() / (float) BrushColors.COLORS.length;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so a disabled selector lets it pass on.
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Dividing x by the slot width and truncating gives the slot, clamped because a drag
            // can leave the view. With 90 px slots and 8 colours: x 200 gives 2, x -15 gives 0,
            // and x 800 gives 8, clamped to 7.
            int i = Math.max(0, Math.min(BrushColors.COLORS.length - 1, (int) (event.getX() / step())));
            // Moves inside the same slot change nothing, so the listener hears each new colour
            // once.
            if (i != selected) {
                selected = i;
                invalidate();
                if (listener != null) {
                    listener.onColorSelected(BrushColors.COLORS[i]);
                }
            }
        }
        // Consuming every event, including ones that change nothing, keeps ACTION_MOVE events
        // coming after the ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = step();
        float cy = getHeight() / 2f;
        for (int i = 0; i < BrushColors.COLORS.length; i++) {
            float cx = step * i + step / 2f;
            fill.setColor(BrushColors.COLORS[i]);
            // The chosen dot is drawn 1.3 times larger. Its ring uses the same radius, and the
            // stroke is centred on the edge, so half the ring width lies outside the dot.
            float r = i == selected ? DOT_RADIUS * 1.3f : DOT_RADIUS;
            canvas.drawCircle(cx, cy, r, fill);
            if (i == selected) {
                canvas.drawCircle(cx, cy, r, ring);
            }
        }
    }
}
