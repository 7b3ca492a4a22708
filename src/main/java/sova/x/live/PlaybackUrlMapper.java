/*
 * Ignores the incoming string: every call resolves the URL given at construction through
 * LiveRtmpHelper.
 */
package sova.x.live;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import sova.x.live.LiveController.Playback;
import sova.x.live.base.LiveRtmpHelper;

/* package */class PlaybackUrlMapper implements Function<String, Observable<String>> {
    final Playback playback;

    final String url;

    PlaybackUrlMapper(Playback playback, String url) {
        this.playback = playback;
        this.url = url;
    }

    @Override
    public Observable<String> apply(String ignore) throws Exception {
        return LiveRtmpHelper.resolveRtmpUrl(url);
    }
}
