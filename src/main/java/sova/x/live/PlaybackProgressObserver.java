package sova.x.live;

import sova.x.live.LiveController.Playback;

/* package */class PlaybackProgressObserver extends io.reactivex.d.a_2 {
    final Playback playback;

    PlaybackProgressObserver(Playback playback) {
        this.playback = playback;
    }

    @Override
    public void a_(Object s) {
        playback.lastProgressTime = System.currentTimeMillis();
        playback.player.seekTo(-9223372036854775807L);
    }

    @Override
    public void a(Throwable e) {
    }

    @Override
    public void N_() {
    }
}
