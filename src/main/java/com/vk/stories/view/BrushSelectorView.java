package com.vk.stories.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * One brush button of the drawing panel (pen, marker, neon): a bar in the brush's colour, raised
 * when the brush is chosen (setColor) and grey and lowered when not (deselect).
 */
public class BrushSelectorView extends View {
    private static final int DESELECTED_COLOR = 0xFF828282;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean selected;

    public BrushSelectorView(Context context) {
        this(context, null);
    }

    public BrushSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(DESELECTED_COLOR);
    }

    /** The brush is the chosen one, in this colour. */
    public final void setColor(int color) {
        paint.setColor(color);
        selected = true;
        invalidate();
    }

    public final void deselect() {
        paint.setColor(DESELECTED_COLOR);
        selected = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lift = selected ? 0 : Screen.dp(8);
        float w = getWidth() / 3f;
        canvas.drawRoundRect(w, lift, 2 * w, getHeight(), Screen.dp(2), Screen.dp(2), paint);
    }
}
