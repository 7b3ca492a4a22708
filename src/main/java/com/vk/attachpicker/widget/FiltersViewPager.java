package com.vk.attachpicker.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.vk.core.util.Screen;

/**
 * The photo editor's pager of filters (one empty page per filter over the image): swiping can be
 * turned off while a sticker is moved, and a hint nudges the pages once to show they can be swiped.
 */
public class FiltersViewPager extends ViewPager {

    private boolean swipeEnabled = true;
    private ValueAnimator hint;

    public FiltersViewPager(Context context) {
        super(context);
    }

    public FiltersViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }

    /** Drags the pages a little to the left and back. */
    public void playHint() {
        stopHint();
        if (!beginFakeDrag()) {
            return;
        }
        final float distance = Screen.dp(48);
        hint = ValueAnimator.ofFloat(0f, 1f, 0f);
        hint.setDuration(900);
        hint.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float dragged;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float target = -distance * (Float) animation.getAnimatedValue();
                if (isFakeDragging()) {
                    fakeDragBy(target - dragged);
                }
                dragged = target;
            }
        });
        hint.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (isFakeDragging()) {
                    endFakeDrag();
                }
            }
        });
        hint.start();
    }

    public void stopHint() {
        if (hint != null) {
            hint.cancel();
            hint = null;
        }
    }
}
