/*
 * Extends the app bar's nested-scroll handling so that a non-touch (fling) nested scroll is
 * stopped once the bar sits at either end of its scroll range. Both overrides first let the base
 * behavior apply the scroll and only then check the edge, so the offset they test is the one after
 * this step has moved the bar.
 */
package com.vk.music.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
        super();
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, final View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Only the part of the scroll the target did not consume is tested here.
        stopNestedScrollIfAtEdge(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, final View target, int dx,
                                  int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopNestedScrollIfAtEdge(dy, child, target, type);
    }

    /**
     * An offset of 0 means fully expanded and -getTotalScrollRange() means fully collapsed. For
     * example, with a range of 200, an offset of -200 and a dy of 15, the fling is stopped. Touch
     * scrolls are never stopped here.
     */
    private void stopNestedScrollIfAtEdge(int dy, AppBarLayout abl, View target ,int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int currScroll = getTopAndBottomOffset();
            if (dy < 0 && currScroll == 0) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            } else if (dy > 0 && currScroll == -abl.getTotalScrollRange()) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}
