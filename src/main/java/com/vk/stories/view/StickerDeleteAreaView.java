/*
 * Draws a disc with a white cross, taking its radius, opacity and colour from the two fractions
 * and repainting on each set.
 */
package com.vk.stories.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vk.core.util.Screen;

/**
 * The bin a dragged sticker is dropped on: a circle that grows in (setProgress, 0..1) while a
 * sticker moves and lights up (setHighlight, 0..1) while the sticker is over it.
 */
public class StickerDeleteAreaView extends View {
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress = 1f;
    private float highlight;

    public StickerDeleteAreaView(Context context) {
        this(context, null);
    }

    public StickerDeleteAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cross.setColor(0xFFFFFFFF);
        cross.setStrokeWidth(Screen.dp(2));
        cross.setStyle(Paint.Style.STROKE);
    }

    public final void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public final void setHighlight(float highlight) {
        this.highlight = highlight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // With a half-size of 100 px, highlight 0 and progress 1 give 80 px, highlight 1 gives 100
        // px, and progress 0.5 halves either.
        float r = Math.min(cx, cy) * (0.8f + 0.2f * highlight) * progress;
        int alpha = (int) (0x66 + (0xCC - 0x66) * highlight);
        // The alpha goes in the top byte; any highlight above zero turns the disc red, otherwise
        // it is black.
        circle.setColor((alpha << 24) | (highlight > 0 ? 0xE64646 : 0x000000));
        canvas.drawCircle(cx, cy, r, circle);
        // The cross arms reach a third of the radius each way, so they shrink and grow with the
        // disc.
        float d = r / 3f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, cross);
        canvas.drawLine(cx - d, cy + d, cx + d, cy - d, cross);
    }
}
