/*
 * Animates a view's layout width and height from start sizes to target sizes over 300 ms. Each
 * frame rewrites the view's layout params and requests a layout pass. Cancelling first drops the
 * animation listener.
 */
package sova.ui.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ResizeAnimation extends Animation {

    private final float targetHeight;
    private final float targetWidth;
    private final float startHeight;
    private final float startWidth;
    private final View view;

    public ResizeAnimation(View v, float startWidth, float startHeight, float targetWidth, float targetHeight) {
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        this.startHeight = startHeight;
        this.startWidth = startWidth;
        view = v;
        setDuration(300);
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: with startHeight 100, targetHeight 300 and interpolatedTime 0.25,
        // height is 200 * 0.25 + 100 = 150. The int casts below truncate any fraction.
        float height =
                (targetHeight - startHeight) * interpolatedTime + startHeight;
        float width = (targetWidth - startWidth) * interpolatedTime + startWidth;
        // The view must already have layout params, for example by being attached to a parent.
        // Edits to them only show after requestLayout.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) height;
        layoutParams.width = (int) width;
        view.requestLayout();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResizeAnimation that = (ResizeAnimation) o;

        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
        if (Float.compare(that.targetHeight, targetHeight) != 0) return false;
        if (Float.compare(that.startHeight, startHeight) != 0) return false;
        if (Float.compare(that.targetWidth, targetWidth) != 0) return false;
        if (Float.compare(that.startWidth, startWidth) != 0) return false;
        return view != null ? view.equals(that.view) : that.view == null;

    }

    @Override
    public final void cancel() {
        // The listener is cleared before super.cancel(), so a listener set earlier gets no end
        // callback from the cancel.
        setAnimationListener(null);
        super.cancel();
    }

}
