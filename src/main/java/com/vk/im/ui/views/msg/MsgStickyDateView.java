/*
 * Shows the day of a message date as white, centered text on a rounded, semi-transparent dark
 * plate. setDate formats the date into a reused buffer with MsgListDateFormatter and sets it as
 * the text. A call with the same date as the previous one does nothing.
 */
package com.vk.im.ui.views.msg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.vk.im.ui.formatters.MsgListDateFormatter;

/**
 * The date plate that stays on top of the message list while it scrolls.
 */
public class MsgStickyDateView extends TextView {
    private final MsgListDateFormatter formatter;
    private final StringBuffer buffer = new StringBuffer();
    /**
     * Starts at Long.MIN_VALUE so that the first setDate always formats, unless it is given that
     * same value.
     */
    private long date = Long.MIN_VALUE;

    public MsgStickyDateView(Context context) {
        this(context, null);
    }

    public MsgStickyDateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        formatter = new MsgListDateFormatter(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        // Horizontal padding is twice the 6 dp unit and vertical padding half of it. For example,
        // at density 2, pad is 12 px, giving 24 px at the sides, 6 px at the top and bottom and a
        // 24 px corner radius.
        setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        bg.setCornerRadius(pad * 2);
        setBackground(bg);
    }

    /**
     * Shows the day of [date], a time in milliseconds.
     */
    public void setDate(long date) {
        // Skips formatting and relayout for the same date.
        if (this.date == date) {
            return;
        }
        this.date = date;
        // Empties the reused buffer so the new date does not append to the previous text.
        buffer.setLength(0);
        formatter.format(date, buffer);
        setText(buffer);
    }
}
