/*
 * Caps the measure specs passed to FrameLayout's measuring at maxWidth and maxHeight, each cap
 * applied only when it is above zero; the setters request a new layout so a changed cap takes
 * effect.
 */
package sova.x.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A FrameLayout that is never wider or taller than its set maximum (0: no maximum). */
public class ConstrainedFrameLayout extends FrameLayout {
    private int maxWidth;
    private int maxHeight;

    public ConstrainedFrameLayout(Context context) {
        super(context);
    }

    public ConstrainedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(cap(widthMeasureSpec, maxWidth), cap(heightMeasureSpec, maxHeight));
    }

    private static int cap(int spec, int max) {
        if (max <= 0) {
            return spec;
        }
        int mode = View.MeasureSpec.getMode(spec);
        int size = View.MeasureSpec.getSize(spec);
        // An UNSPECIFIED parent would let the frame grow freely, so it becomes AT_MOST max and the
        // frame wraps its content up to the cap.
        if (mode == View.MeasureSpec.UNSPECIFIED) {
            return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
        }
        // EXACTLY and AT_MOST keep their mode and take the smaller size; EXACTLY 800 with max 600
        // gives EXACTLY 600.
        return View.MeasureSpec.makeMeasureSpec(Math.min(size, max), mode);
    }
}
