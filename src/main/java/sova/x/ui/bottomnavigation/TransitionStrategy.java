package sova.x.ui.bottomnavigation;

import android.view.ViewGroup;

/**
 * Subclasses override applyTransition. The base does nothing, so callers can always call it.
 */
class TransitionStrategy {

    // No transition by default.
    void applyTransition(ViewGroup parent) {

    }

}
