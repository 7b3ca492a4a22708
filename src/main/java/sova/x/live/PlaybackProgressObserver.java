/*
 * On each emission, records the current time as the last progress time and seeks the player to a
 * fixed position. It expects the player to be set.
 */
package sova.x.live;

import sova.x.live.LiveController.Playback;

/* package */class PlaybackProgressObserver extends io.reactivex.observers.DisposableObserver {
    final Playback playback;

    PlaybackProgressObserver(Playback playback) {
        this.playback = playback;
    }

    @Override
    public void onNext(Object s) {
        playback.lastProgressTime = System.currentTimeMillis();
        playback.player.seekTo(-9223372036854775807L);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
