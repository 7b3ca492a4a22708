/*
 * Hosts a single CircularTimeDrawable as the view's background, so the ring always fills the
 * view's bounds; callers configure and start it through getCircularTimeDrawable().
 */
package sova.x.live.widgets.timeprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that shows a CircularTimeDrawable over its whole size.
 */
public final class CircularTimeBar extends View {

    private final CircularTimeDrawable drawable = new CircularTimeDrawable();

    public CircularTimeBar(Context context) {
        this(context, null);
    }

    public CircularTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(drawable);
    }

    public CircularTimeDrawable getCircularTimeDrawable() {
        return drawable;
    }
}
