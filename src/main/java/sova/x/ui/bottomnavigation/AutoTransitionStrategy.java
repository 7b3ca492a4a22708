/*
 * A TransitionStrategy that animates a parent's next layout change. It uses an AutoTransition plus
 * text scaling, run together over 115 ms with a fast-out-slow-in interpolator. The set is built
 * once and reused for every call.
 */
package sova.x.ui.bottomnavigation;

import android.support.design.internal.TextScale;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.ViewGroup;

import sova.app.utils.L;

final class AutoTransitionStrategy extends TransitionStrategy {
    private final TransitionSet transitionSet;

    AutoTransitionStrategy() {
        transitionSet = new AutoTransition();
        transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        transitionSet.setDuration(115L);
        transitionSet.setInterpolator(new FastOutSlowInInterpolator());
        transitionSet.addTransition(new TextScale());
    }

    @Override
    final void applyTransition(ViewGroup parent) {
        try {
            // The transition captures the current state and animates to the state after the next
            // layout. Any exception is logged, and the change then happens without animation.
            TransitionManager.beginDelayedTransition(parent, transitionSet);
        } catch (Exception x) {
            L.warn(x);
        }
    }
}
