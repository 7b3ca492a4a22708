package com.vk.attachpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its callback when back is pressed while it has the keyboard (the text
 * editor closes on it instead of only hiding the keyboard).
 */
public class BackPressEditText extends EditText {

    public interface Callback {
        void onBackPress();
    }

    private Callback callback;

    public BackPressEditText(Context context) {
        super(context);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && callback != null) {
            callback.onBackPress();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
