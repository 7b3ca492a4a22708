package sova.x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells when the soft keyboard opens or closes over it: with a resizing window
 * the layout loses more than a keyboard's worth of its tallest height while the keyboard is open.
 */
public class XFrameLayout extends FrameLayout {

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(boolean isKeyboardOpened);
    }

    private KeyboardStateListener keyboardStateListener;
    private int maxHeight;
    private boolean keyboardOpened;

    public XFrameLayout(Context context) {
        super(context);
    }

    public XFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardStateListener(KeyboardStateListener listener) {
        this.keyboardStateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            // A new width (rotation) starts the measurement over.
            maxHeight = h;
        }
        maxHeight = Math.max(maxHeight, h);
        final boolean opened = maxHeight - h > 150 * getResources().getDisplayMetrics().density;
        if (opened != keyboardOpened) {
            keyboardOpened = opened;
            if (keyboardStateListener != null) {
                keyboardStateListener.onKeyboardStateChanged(opened);
            }
        }
    }
}
