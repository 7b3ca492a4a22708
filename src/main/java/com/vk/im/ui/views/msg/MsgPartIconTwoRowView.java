/*
 * Shows a message part as a 40 dp icon on the left and a column of title, subtitle and time on the
 * right. The constructor builds the views once, and each setter changes only its own view. The
 * subtitle and time rows collapse when given empty text, so the column shrinks to what has
 * content. The title row always stays visible.
 */
package com.vk.im.ui.views.msg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message part of an icon, a title and a subtitle (documents, links, posts, polls ...); the time
 * shows under the subtitle.
 */
public class MsgPartIconTwoRowView extends LinearLayout implements WithTime {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView timeView;

    public MsgPartIconTwoRowView(Context context) {
        this(context, null);
    }

    public MsgPartIconTwoRowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp serves both as the padding around the part and as the gap between icon and text.
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);

        iconView = new ImageView(context);
        int size = dp(40);
        LayoutParams iconLp = new LayoutParams(size, size);
        // Keeps the text column 8 dp clear of the icon.
        iconLp.rightMargin = pad;
        addView(iconView, iconLp);

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        // The title may wrap onto a second line and is then ellipsized; the subtitle stays on one
        // line.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.GRAY);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        timeView = new TextView(context);
        timeView.setTextColor(Color.GRAY);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        timeView.setVisibility(GONE);
        rows.addView(titleView);
        rows.addView(subtitleView);
        rows.addView(timeView);
        // Zero width with weight 1 gives the column all the width left after the icon, which lets
        // long texts ellipsize instead of pushing the icon out.
        addView(rows, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setIcon(@Nullable Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * Unlike the subtitle and time, the title stays visible when empty.
     */
    public void setTitleText(@Nullable CharSequence text) {
        titleView.setText(text);
    }

    public void setSubtitleText(@Nullable CharSequence text) {
        subtitleView.setText(text);
        // Null or empty collapses the subtitle so that no blank line is left between title and
        // time.
        subtitleView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void setTimeText(@Nullable CharSequence time) {
        timeView.setText(time);
        // Collapses the time row when there is no time.
        timeView.setVisibility(TextUtils.isEmpty(time) ? GONE : VISIBLE);
    }

    /**
     * Converts dp to pixels, truncating; for example, 8 dp at density 2.625 is 21 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
