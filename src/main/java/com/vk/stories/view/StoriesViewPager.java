/*
 * Adds a timed touch block and an adjustable scroll duration to an edge-callback pager. blockTouch
 * schedules a DelayedAction, and while it is pending both touch entry points return false so
 * gestures are ignored. Each constructor swaps the ViewPager's private scroller for a
 * ScaledScroller through reflection, after which setScrollDurationFactor can change paging speed.
 */
package com.vk.stories.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.vk.common.view.EdgeCallbackViewPager;
import com.vk.core.util.DelayedAction;
import com.vk.core.widget.ScaledScroller;

import java.lang.reflect.Field;

public class StoriesViewPager extends EdgeCallbackViewPager {

    private final DelayedAction blocker = new DelayedAction(500L);
    private ScaledScroller scroller = null;

    public StoriesViewPager(Context context) {
        super(context);
        replaceScroller();
    }

    public StoriesViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        replaceScroller();
    }

    public final void blockTouch() {
        blocker.schedule();
    }

    public final boolean isTouchBlocked() {
        return blocker.isPending();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while the block is pending stops the pager from claiming gestures until
        // the delay runs out.
        return !blocker.isPending() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !blocker.isPending() && super.onTouchEvent(ev);
    }

    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void replaceScroller() {
        try {
            // The scroller is built with ViewPager's own static interpolator, read with a null
            // receiver, so the curve stays stock and only the duration differs.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            this.scroller = new ScaledScroller(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);

        } catch (Exception e) {
            // keep the default scroller
        }
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // Requires the reflective swap in the constructor to have succeeded, since this.scroller
        // stays null when any exception kept the default scroller.
        scroller.setScaleFactor(scrollFactor);
    }
}
