/*
 * Draws the message time in small gray text at the bottom right, under the message text itself.
 * setTimeText enlarges the bottom padding by about one line of the time's text size, so the text
 * layout leaves room for it. onDraw draws the time into that band. The bottom padding present at
 * construction is remembered as the base, and the band is added on top of it.
 */
package com.vk.im.ui.views.msg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vk.im.ui.views.span.SpanPressableTextView;

/**
 * Message text with tappable spans; the time is drawn small in the bottom right corner.
 */
public class MsgPartTextView extends SpanPressableTextView implements WithTime {
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bottom padding before any time band. Padding changes made after construction are not
     * reflected here.
     */
    private final int basePaddingBottom;
    @Nullable
    private CharSequence timeText;

    public MsgPartTextView(Context context) {
        this(context, null);
    }

    public MsgPartTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        timePaint.setColor(Color.GRAY);
        timePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        basePaddingBottom = getPaddingBottom();
    }

    @Override
    public void setTimeText(@Nullable CharSequence time) {
        // The same text needs no new padding or redraw; TextUtils.equals also treats two nulls as
        // equal.
        if (TextUtils.equals(timeText, time)) {
            return;
        }
        timeText = time;
        // Band height is 1.2 times the time's text size, rounded up. For example, a 22 px paint
        // gives a 27 px band, and no time gives 0.
        int extra = TextUtils.isEmpty(time) ? 0 : (int) Math.ceil(timePaint.getTextSize() * 1.2f);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePaddingBottom + extra);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(timeText)) {
            String time = timeText.toString();
            // Right-aligned to the content edge. The baseline sits one descent above the base
            // padding, so the time's descenders end where the band ends.
            float x = getWidth() - getPaddingRight() - timePaint.measureText(time);
            float y = getHeight() - basePaddingBottom - timePaint.descent();
            canvas.drawText(time, x, y, timePaint);
        }
    }
}
