/*
 * Fades a view in and out by animating its alpha, holding the view only weakly so that calls do
 * nothing once it has been collected. One show and one hide animator are tracked: a call while its
 * own kind is running returns early, and starting one direction cancels the other. A fade-out ends
 * with alpha back at 0, optionally sets the view GONE, then runs an optional callback.
 */
package com.vk.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Handles fading in and out of a view instance.
 * The ability to cancel animations and allow duplicate calls is handled internally.
 */
public class ViewFader {

    private final WeakReference<View> view;
    private Animator showAnimator;
    private Animator hideAnimator;

    public ViewFader(View view) {
        this.view = new WeakReference<>(view);
    }

    /** Cancels any running animations. */
    public final void cancelAnimations() {
        if (hideAnimator != null) {
            hideAnimator.cancel();
            hideAnimator = null;
        }
        if (showAnimator != null) {
            showAnimator.cancel();
            showAnimator = null;
        }
    }

    public final void fadeIn() {
        // A fade-in already running is left to finish, so duplicate calls are ignored.
        if (showAnimator != null) {
            return;
        }

        final View view = this.view.get();
        if (view == null) {
            return;
        }

        // Cancelling a fade-out also runs its end listener, which zeroes alpha, may set the view
        // GONE and runs its callback before the view is shown again below.
        if (hideAnimator != null) {
            hideAnimator.cancel();
            hideAnimator = null;
        }
        // A hidden view starts from alpha 0; a view that is already visible fades up from its
        // current alpha.
        if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
            resetAlpha(view);
        }
        view.setVisibility(View.VISIBLE);

        showAnimator = createFadeInAnimator(view);
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                showAnimator = null;
            }
        });

        showAnimator.start();
    }

    public final void fadeOut(final boolean hide) {
        fadeOutThen(hide, null);
    }

    public final void fadeOutThen(final boolean hide, final Runnable onEnd) {
        if (hideAnimator != null) {
            return;
        }

        final View view = this.view.get();
        if (view == null) {
            return;
        }

        if (showAnimator != null) {
            showAnimator.cancel();
            showAnimator = null;
        }

        hideAnimator = createFadeOutAnimator(view);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                hideAnimator = null;

                // Alpha is reset to 0 even when the view stays VISIBLE, so it ends fully
                // transparent.
                resetAlpha(view);

                if (hide) {
                    view.setVisibility(View.GONE);
                }

                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });

        hideAnimator.start();
    }

    public Animator createFadeInAnimator(View view) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 1f)
                .setDuration(150);
    }

    public Animator createFadeOutAnimator(View view) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f)
                .setDuration(200);
    }

    public void resetAlpha(View view) {
        view.setAlpha(0f);
    }
}
