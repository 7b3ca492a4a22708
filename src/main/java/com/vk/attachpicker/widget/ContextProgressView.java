package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The picker's loading indicator (a spinning ring) shown while the gallery or a picture loads.
 */
public class ContextProgressView extends ProgressBar {
    public ContextProgressView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public ContextProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
