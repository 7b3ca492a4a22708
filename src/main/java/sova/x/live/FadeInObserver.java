/*
 * On each emission, if both the overlay and controls views exist, fades them to full opacity over
 * 500 ms. It also starts a 500 ms animator from 1 to 0: FadeUpdateListener turns its values into
 * volume and progress, and FadeEndListener finishes the fade. Errors and completion are ignored.
 */
package sova.x.live;

import android.animation.ValueAnimator;

import sova.x.live.LiveController.Playback;

/* package */class FadeInObserver extends io.reactivex.observers.DisposableObserver {
    final Playback playback;

    FadeInObserver(Playback playback) {
        this.playback = playback;
    }

    @Override
    public void onNext(Object s) {
        if (playback.overlayView == null || playback.controlsView == null) {
            return;
        }

        playback.overlayView.animate().alpha(1.0f).setDuration(500).start();
        playback.controlsView.animate().alpha(1.0f).setDuration(500).start();

        // A running fade is cancelled first, and its update listeners are removed so it stops
        // pushing volume values.
        if (playback.fadeAnimator != null) {
            playback.fadeAnimator.removeAllUpdateListeners();
            playback.fadeAnimator.cancel();
        }
        playback.fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        playback.fadeAnimator.setDuration(500);
        playback.fadeAnimator.addUpdateListener(new FadeUpdateListener(this));
        playback.fadeAnimator.addListener(new FadeEndListener(this));
        playback.fadeAnimator.start();
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
