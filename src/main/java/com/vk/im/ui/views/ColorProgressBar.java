/*
 * Progress bar whose indeterminate drawable is tinted with one color. The color comes from the
 * color attribute in XML or styles when the view is built, or later from setColor. Every
 * constructor passes its style arguments to the shared attribute reader, so the tint applies
 * however the view is created.
 */
package com.vk.im.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import com.vk.im.ui.ResourceIds;

/**
 * ProgressBar which automatically sets color of given Drawable according to parameter
 */
public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The attribute set is null for the one-argument constructor; the defStyleAttr and
        // defStyleRes styles still feed the lookup.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ColorProgressBar, defStyleAttr, defStyleRes);
        setupAttrsStyle(a);
        // The TypedArray must be recycled once its values are read, and must not be used
        // afterwards.
        a.recycle();
    }

    private void setupAttrsStyle(TypedArray a) {
        // Without the attribute the drawable keeps its own colors, so the black fallback below is
        // never reached.
        if (a.hasValue(ResourceIds.Styleable.ColorProgressBar_android_color)) {
            setColor(a.getColor(ResourceIds.Styleable.ColorProgressBar_android_color, Color.BLACK));
        }
    }

    public void setColor(int color) {
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the given one. Only
        // the indeterminate drawable is tinted, not a determinate progress drawable.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
