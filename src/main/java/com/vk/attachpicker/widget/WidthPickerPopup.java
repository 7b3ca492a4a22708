/*
 * Vertical popup of five colored dots of growing size, each standing for an index into
 * DrawingState.WIDTHS, shown as a drop-down under an anchor view. Tapping a dot checks it alone,
 * reports its index to the listener, and the wrapper built in show then dismisses the popup.
 * setWidth checks the dot for a given index, mapping it to the reversed child order. ColorDot
 * draws the fill, an outline for white dots and a blue ring for the checked one.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.drawing.DrawingState;
import com.vk.core.util.Screen;

import sova.x.R;

public final class WidthPickerPopup extends LinearLayout {
    private static final int ITEM_WIDTH = Screen.dp(56);
    /**
     * Base dot radius, scaled by each dot's WIDTHS value in ColorDot.
     */
    private static final int DOT_RADIUS = Screen.dp(4);
    private OnWidthSelectedListener listener;
    private final int color;

    private WidthPickerPopup(Context context, int color, int width) {
        super(context);
        this.color = color;
        setOrientation(VERTICAL);
        setPadding(0, Screen.dp(8), 0, Screen.dp(24));
        setBackgroundResource(R.drawable.picker_bg_tip_tail_left_bottom);
        // Row heights grow with the width so larger dots get more room.
        addDot(DrawingState.WIDTHS[4], 4, Screen.dp(56));
        addDot(DrawingState.WIDTHS[3], 3, Screen.dp(48));
        addDot(DrawingState.WIDTHS[2], 2, Screen.dp(44));
        addDot(DrawingState.WIDTHS[1], 1, Screen.dp(40));
        addDot(DrawingState.WIDTHS[0], 0, Screen.dp(32));
        setWidth(width);
    }

    public final void setOnWidthSelectedListener(OnWidthSelectedListener listener) {
        this.listener = listener;
    }

    public final void setWidth(int width) {
        // Dots are added from the widest to the narrowest.
        int i = DrawingState.WIDTHS.length - width - 1;
        for (int i2 = 0; i2 < getChildCount(); i2++) {
            ((ColorDot) getChildAt(i2)).setChecked(i == i2);
        }
    }

    public final int getColor() {
        return color;
    }

    public static void show(View anchor, final int color, int width, final OnWidthSelectedListener listener) {
        WidthPickerPopup content = new WidthPickerPopup(anchor.getContext(), color, width);
        // The popup is focusable and fixed at 64 by 244 dp.
        final PopupWindow popup = new PopupWindow(content, Screen.dp(64), Screen.dp(244), true);
        // The caller's listener is wrapped so every selection also closes the popup.
        content.setOnWidthSelectedListener(new WidthPickerPopup.OnWidthSelectedListener() {
            public final void onWidthSelected(int width) {
                if (listener != null)
                    listener.onWidthSelected(width);
                popup.dismiss();
            }
        });
        // A transparent background together with outside touch lets a tap outside the popup
        // dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    private void addDot(float width, final int widthInt, int height) {
        final ColorDot dot = new ColorDot(getContext(), color, width);
        if (color == DrawingState.WIDTHS[0]) {
            dot.setChecked(true);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ITEM_WIDTH, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(dot, layoutParams);
        // widthInt, the index into WIDTHS, is reported rather than the float width.
        dot.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Unchecks all other dots so exactly one stays checked.
                for (int i = 0; i < getChildCount(); i++) {
                    ColorDot child = (ColorDot) getChildAt(i);
                    child.setChecked(child == dot);
                }
                if (listener != null)
                    listener.onWidthSelected(widthInt);
            }
        });

    }

    public interface OnWidthSelectedListener {
        void onWidthSelected(int width);
    }

    /**
     * Round swatch in the popup's color whose radius is DOT_RADIUS times its WIDTHS value.
     */
    private static final class ColorDot extends View {
        private static final int RING_GAP = Screen.dp(2);
        private static final int RING_WIDTH = Screen.dp(2);
        private static final Paint selectedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private static final Paint whiteRingPaint;
        private boolean checked;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final float fraction;

        static {
            whiteRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            whiteRingPaint.setColor(-3880756);
            whiteRingPaint.setStyle(Paint.Style.STROKE);
            whiteRingPaint.setStrokeWidth(Screen.dp(1));
            selectedRingPaint.setColor(ContextCompat.getColor(UiThread2.getAppContext(), R.color.picker_blue));
            selectedRingPaint.setStyle(Paint.Style.STROKE);
            selectedRingPaint.setStrokeWidth(RING_WIDTH);
        }

        public ColorDot(Context context, int color, float width) {
            super(context);
            // A transparent color is shown as a white dot.
            if(color == 0){
                color = -1;
            }
            // The stored color is the substituted one, which lets onDraw detect white dots.
            this.color = color;
            fraction = width;
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Half the canvas size gives the center point of the dot.
            int width = canvas.getWidth() / 2;
            int height = canvas.getHeight() / 2;
            canvas.drawCircle(width, height, fraction * DOT_RADIUS, fillPaint);
            // A white dot gets a thin outline so it stays visible on a light background, except
            // when the blue ring already marks it.
            if (color == -1 && !checked) {
                canvas.drawCircle(width, height, fraction * DOT_RADIUS, whiteRingPaint);
            }
            if (checked) {
                // Adding the gap and half the stroke puts the ring's inner edge RING_GAP outside
                // the dot; with fraction 1 the ring is centered at 4 + 2 + 1 = 7 dp and spans 6 to
                // 8 dp.
                canvas.drawCircle(width, height, DOT_RADIUS * fraction + RING_GAP + RING_WIDTH / 2, selectedRingPaint);
            }
        }

        public final void setChecked(boolean checked) {
            this.checked = checked;
            // Invalidating forces a redraw so the ring appears or vanishes at once.
            invalidate();
        }
    }
}
