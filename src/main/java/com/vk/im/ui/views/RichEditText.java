/*
 * Edit text that can refuse to give up focus, and can route keys seen before the input method to a
 * listener.
 */
package com.vk.im.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Supports listener for pre-keyboard events
 */
public class RichEditText extends AppCompatEditText {
    /**
     * While true, clearFocus does nothing, so focus stays on this field.
     */
    private boolean keepFocus;
    /**
     * When set, it takes over onKeyPreIme entirely; null restores the default handling.
     */
    public KeyPreImeListener listener;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void clearFocus() {
        if (!keepFocus)
            super.clearFocus();
    }

    public final void setKeepFocus(boolean keepFocus) {
        this.keepFocus = keepFocus;
        if (!keepFocus && hasFocus()) {
            // Drop and re-acquire focus now that clearing is allowed again
            clearFocus();
            requestFocus();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener's result replaces the default one: returning true reports the key as
        // consumed.
        if (listener == null)
            return super.onKeyPreIme(keyCode, event);
        else
            return listener.onKey(keyCode);
    }

    public interface KeyPreImeListener {
        boolean onKey(int keyCode);
    }
}
