/*
 * When the fade animator ends, tells the playback's player, if one is set, that the fade finished.
 * It then clears the animator reference so the next fade starts fresh.
 */
package sova.x.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/* package */class FadeEndListener extends AnimatorListenerAdapter {
    final FadeInObserver observer;

    FadeEndListener(FadeInObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (observer.playback.player != null) {
            observer.playback.player.onFadeFinished();
        }
        observer.playback.fadeAnimator = null;
    }
}
