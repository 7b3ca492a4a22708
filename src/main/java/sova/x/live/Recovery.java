package sova.x.live;

import sova.x.live.LiveController.Playback;

/**
 * A retry in progress: the playback whose failed player is being replaced. ClearPendingRunnable
 * ends it.
 */
/* package */class Recovery {
    final Playback playback;

    Recovery(Playback playback) {
        this.playback = playback;
    }
}
