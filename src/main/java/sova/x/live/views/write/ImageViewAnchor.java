/*
 * An ImageView whose requestRectangleOnScreen always returns false and skips its parents, so
 * enclosing scrolling views are never asked to scroll it into sight.
 */
package sova.x.live.views.write;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewAnchor extends ImageView {
    public ImageViewAnchor(Context context) {
        super(context);
    }

    public ImageViewAnchor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewAnchor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }
}
