/*
 * An EditText whose requestRectangleOnScreen always returns false without asking its parents, so
 * focus and cursor moves never make enclosing scrolling views scroll to reveal it.
 */
package sova.x.live.views.write;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextAnchor extends EditText {
    public EditTextAnchor(Context context) {
        super(context);
    }

    public EditTextAnchor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAnchor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }
}
