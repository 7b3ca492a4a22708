/*
 * Wraps another drawable and tints it with a ColorStateList, forwarding drawing, bounds, intrinsic
 * size and opacity to it. Each state change picks the color for that state and applies it as an
 * SRC_IN color filter, so the wrapped image keeps its shape but takes the tint color. The wrapper
 * registers itself as the wrapped drawable's callback and relays its invalidate and scheduling
 * requests to its own callback.
 */
package com.vk.core.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public final class TintedDrawable extends Drawable implements Drawable.Callback {
    private Drawable wrappedDrawable;
    private ColorStateList tintList;
    /**
     * Alpha used when the state contains state_selected (selectedAlpha) and otherwise
     * (unselectedAlpha); setAlpha sets both to the same value.
     */
    private int selectedAlpha = 0xFF;
    private int unselectedAlpha = 0xFF;

    public TintedDrawable(@NonNull Drawable drawable, @ColorInt int color) {
        // A single empty state set matches every state, so the list yields this one color in all
        // states.
        this(drawable, new ColorStateList(new int[][]{new int[]{}}, new int[]{color}));
    }

    public TintedDrawable(@NonNull Drawable drawable, @NonNull ColorStateList colors) {
        // mutate lets the filter and alpha set here apply to this instance without being shared
        // with other drawables that have the same constant state.
        wrappedDrawable = drawable.mutate();
        wrappedDrawable.setCallback(this);
        this.tintList = colors;

        // Applying the empty state once gives the wrapped drawable its default tint before any
        // real state arrives.
        onStateChange(new int[]{});
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        wrappedDrawable.draw(canvas);
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {

    }

    @Override
    public final void setAlpha(int alpha) {
        selectedAlpha = alpha;
        unselectedAlpha = alpha;
        wrappedDrawable.setAlpha(alpha);
    }

    @Override
    public final void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        wrappedDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    public final int getOpacity() {
        return wrappedDrawable.getOpacity();
    }

    @Override
    public final int getIntrinsicWidth() {
        return wrappedDrawable.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return wrappedDrawable.getIntrinsicHeight();
    }

    @Override
    public final boolean isStateful() {
        return tintList.isStateful();
    }

    @Override
    protected final boolean onStateChange(int[] state) {
        super.onStateChange(state);
        // Falls back to the list's default color when no entry matches the state.
        int color = tintList.getColorForState(state, tintList.getDefaultColor());
        wrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        boolean selected = false;
        // Stops at the first state_selected entry; without the break, a later entry would reset
        // selected to false.
        for (int s : state) {
            selected = s == android.R.attr.state_selected;
            if (selected) {
                break;
            }
        }

        wrappedDrawable.setState(state);
        // Alpha is set after setState, and returning true reports a visual change so the wrapper
        // is redrawn.
        wrappedDrawable.setAlpha(selected ? selectedAlpha : unselectedAlpha);

        return true;
    }

    public final Drawable getWrappedDrawable() {
        return wrappedDrawable;
    }

    /**
     * Relaying invalidation from the wrapped drawable lets the host redraw this wrapper whenever
     * the inner drawable changes or animates.
     */
    @Override
    public final void invalidateDrawable(@NonNull Drawable who) {
        invalidateSelf();
    }

    @Override
    public final void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public final void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        unscheduleSelf(what);
    }
}
