/*
 * Shared animation helpers: one reused set of interpolators, setters that put one of them on an
 * Animator and return it for chaining, color animation through ArgbEvaluator2, and small helpers
 * for view state and value blending. Status bar color is animated through StatusBarColorHolder,
 * whose Property reads and writes the Window's status bar color.
 */
package com.vk.core.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Property;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public final class AnimationUtils2 {
    /**
     * Interpolators are created once and shared by every animator these helpers configure.
     */
    public final static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public final static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * A factor of 2 makes the curve steeper than the default of 1.
     */
    public final static DecelerateInterpolator strongDecelerateInterpolator = new DecelerateInterpolator(2);
    public final static AccelerateInterpolator strongAccelerateInterpolator = new AccelerateInterpolator(2);
    public final static FastOutSlowInInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public final static LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
    public final static FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();

    /**
     * Before Lollipop, returns an animator over the bare values with no target, so nothing on
     * screen changes. From Lollipop on, it animates the window's status bar color through each
     * color in turn.
     */
    public static ValueAnimator animateStatusBarColor(Window window, int... colors) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ObjectAnimator.ofInt(colors);
        }
        return ofArgb(new StatusBarColorHolder(window), StatusBarColorHolder.statusBarColor, colors);
    }

    public static <T> ObjectAnimator ofArgb(T target, Property<T, Integer> property, int... these) {
        // Animates the int property through the given colors. ArgbEvaluator2 blends each channel,
        // where plain int steps would mix the packed bits.
        ObjectAnimator animator = ObjectAnimator.ofInt(target, property, these);
        animator.setEvaluator(ArgbEvaluator2.getInstance());
        return animator;
    }

    /**
     * This and the following setters change the animator passed in and return that same object.
     */
    public static Animator decelerate(Animator animator) {
        animator.setInterpolator(decelerateInterpolator);
        return animator;
    }

    public static Animator accelerate(Animator animator) {
        animator.setInterpolator(accelerateInterpolator);
        return animator;
    }

    public static Animator strongDecelerate(Animator animator) {
        animator.setInterpolator(strongDecelerateInterpolator);
        return animator;
    }

    public static Animator accelerateDecelerate(Animator animator) {
        animator.setInterpolator(accelerateDecelerateInterpolator);
        return animator;
    }

    public static Animator fastOutSlowIn(Animator animator) {
        animator.setInterpolator(fastOutSlowInInterpolator);
        return animator;
    }

    public static Animator linearOutSlowIn(Animator animator) {
        animator.setInterpolator(linearOutSlowInInterpolator);
        return animator;
    }

    /**
     * Plays a dummy 0→1 ticker for delay milliseconds and then the given animator. The caller must
     * start the returned set, not the original animator.
     */
    public static Animator delayed(Animator animator, int delay) {
        ValueAnimator ticker = ValueAnimator.ofFloat(0, 1);
        ticker.setDuration(delay);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(ticker, animator);
        return animatorSet;
    }

    public static Animator overshoot(Animator animator) {
        // Overshoot with a tension of 2.
        return applyOvershoot(animator, 2);
    }

    public static Animator applyOvershoot(Animator animator, float tension) {
        animator.setInterpolator(new OvershootInterpolator(tension));
        return animator;
    }

    /**
     * Returns alpha, translation and scale to their neutral values.
     */
    public static void resetView(View view) {
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
    }

    /**
     * Null entries are skipped. Each view becomes visible at alpha 0, so the caller can fade it
     * in.
     */
    public static void showViews(View... views) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setAlpha(0);
                views[i].setVisibility(View.VISIBLE);
            }
        }
    }

    public static void hideViews(View... views) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear interpolation. For example, fraction 0.5 between 1 and 3 gives 1 + 0.5 × 2 = 2.
     */
    public static float interpolateScale(float fraction, float start, float end) {
        return start + fraction * (end - start);
    }

    public static int blendColor(float fraction, int start, int end) {
        // each channel is interpolated separately
        return lerpColor(fraction, start, end);
    }

    public static float interpolateAlpha(float fraction, float start, float end) {
        return start + fraction * (end - start);
    }

    /**
     * Unboxes the Integer that ArgbEvaluator2 returns.
     */
    public static int lerpColor(float fraction, int start, int end) {
        return (Integer) ArgbEvaluator2.getInstance().evaluate(fraction, start, end);
    }

    /**
     * Adapts a Window so ObjectAnimator can drive its status bar color through a Property.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final static class StatusBarColorHolder {
        private final Window window;

        public final static Property<StatusBarColorHolder, Integer> statusBarColor =
                new Property<StatusBarColorHolder, Integer>(Integer.class, "color") {
                    @Override
                    public Integer get(StatusBarColorHolder object) {
                        return object.getStatusBarColor();
                    }

                    @Override
                    public void set(StatusBarColorHolder object, Integer value) {
                        // Unboxes the value, so a null Integer here throws.
                        object.setStatusBarColor(value.intValue());
                    }
                };

        public final int getStatusBarColor() {
            return window.getStatusBarColor();
        }

        public final void setStatusBarColor(int color) {
            window.setStatusBarColor(color);
        }

        public StatusBarColorHolder(Window window) {
            this.window = window;
            // Sets the flag Android requires before setStatusBarColor has any visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }
}
