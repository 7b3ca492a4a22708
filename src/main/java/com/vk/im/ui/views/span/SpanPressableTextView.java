/*
 * Lets a text view's clickable spans show a pressed state and report taps and long presses through
 * one SpanLinkMovementMethod, which is created per view and bound to it. The two setters only pass
 * listeners on to that movement method.
 */
package com.vk.im.ui.views.span;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose clickable spans show a pressed state and report taps and long presses.
 */
public class SpanPressableTextView extends TextView {
    private final SpanLinkMovementMethod movementMethod = new SpanLinkMovementMethod(this);

    public SpanPressableTextView(Context context) {
        this(context, null);
    }

    public SpanPressableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so span handling works without any further setup.
        setMovementMethod(movementMethod);
    }

    public void setOnSpanClickListener(@Nullable OnSpanClickListener listener) {
        movementMethod.setOnSpanClickListener(listener);
    }

    /**
     * The long-press listener has the type SpanClickAction, unlike the tap listener, and null is
     * accepted.
     */
    public void setOnSpanLongPressListener(@Nullable SpanClickAction listener) {
        movementMethod.setOnLongPressListener(listener);
    }
}
