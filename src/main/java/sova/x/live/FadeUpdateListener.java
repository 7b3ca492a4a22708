/*
 * Drives one fade step from the animator's value, which runs from 1 to 0.
 */
package sova.x.live;

import android.animation.ValueAnimator;

/* package */class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final FadeInObserver observer;

    FadeUpdateListener(FadeInObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value becomes the player volume, and 1 minus the value is the fade progress. For
        // example, 0.25 gives volume 0.25 and progress 0.75.
        float value = (Float) animation.getAnimatedValue();
        if (observer.playback.player != null) {
            observer.playback.player.setVolume(value);
        }
        if (observer.playback.controlsListener != null) {
            observer.playback.controlsListener.onFadeProgress(1.0f - value);
        }
    }
}
