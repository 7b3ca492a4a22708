/*
 * Listener that turns each music stats callback into a StatsTracker event and writes a debug line
 * tagged for the tracker. Every popup callback sends a music_subscription event that names the
 * popup and an event kind. The exclusive and background popups send "more" when clicked and "show"
 * otherwise. Playback sends an audio_play event with timing, a random id for each call and, when
 * known, the source and an owner_playlist pair. Background toggling sends nothing.
 */
package com.vk.music.stats;

import java.util.Locale;
import java.util.UUID;

import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.MediaPlayerHelperI.PlayCallback;
import sova.x.data.StatsTracker;
import sova.x.data.StatsTracker.Event2;
import sova.app.utils.L;

public final class MusicStatsTracker implements MusicStatsListener {

    private static final String TAG = "MusicStats";
    private static final String TRACKER_TAG = "[VK_TRACKER]";

    @Override
    public final void showAdsPopup(PlayCallback from) {
        StatsTracker
                .createEvent("music_subscription")
                .put("popup", "ads")
                .put("event", "show")
                .send();

        L.debug(TAG, TRACKER_TAG, "music_subscription popup=ads event=show");
    }

    @Override
    public final void showDownloadPopup(PlayCallback from) {
        StatsTracker
                .createEvent("music_subscription")
                .put("popup", "download")
                .put("event", "show")
                .send();

        L.debug(TAG, TRACKER_TAG, "music_subscription popup=download event=show");
    }

    @Override
    public final void showExclusivePopup(String from, boolean clicked) {
        Event2 event2 = StatsTracker
                .createEvent("music_subscription")
                .put("popup", "exclusive");

        // The clicked flag only chooses the event value; the popup name and the send are the same
        // in both branches.
        if (clicked) {
            event2.put("event", "more");
        } else {
            event2.put("event", "show");
        }
        event2.send();

        L.debug(TAG, TRACKER_TAG, "music_subscription popup=exclusive event=show");
    }

    @Override
    public final void showBackgroundPopup(boolean clicked) {
        Event2 event2 = StatsTracker
                .createEvent("music_subscription")
                .put("popup", "background");
        if (clicked) {
            event2.put("event", "more");
        } else {
            event2.put("event", "show");
        }
        event2.send();

        L.debug(TAG, TRACKER_TAG, "music_subscription popup=background event=show");
    }

    @Override
    public final void showAllPopup(String from) {
        StatsTracker
                .createEvent("music_subscription")
                .put("popup", "all")
                .put("event", "show")
                .send();
        L.debug(TAG, TRACKER_TAG, "music_subscription popup=all event=show");
    }

    @Override
    public final void tryPopup(String to) {
        // A try aimed at "Purchase_setting" is not reported; any other value, null included, sends
        // popup=all event=try.
        if (!"Purchase_setting".equals(to)) {
            StatsTracker
                    .createEvent("music_subscription")
                    .put("popup", "all")
                    .put("event", "try")
                    .send();
            L.debug(TAG, TRACKER_TAG, "music_subscription popup=try event=more");
        }
    }

    @Override
    public final void onBackgroundToggled(boolean enabled) {}

    @Override
    public final void trackAudioPlay(String audioId, long startTime, long duration, boolean completeListen,
                                     PlayCallback from) {
        Event2 e = StatsTracker.createEvent("audio_play")
                .put("audio_id", audioId)
                .put("uuid", UUID.randomUUID().hashCode())
                .put("start_time", startTime)
                .put("duration", duration);

        // Empty defaults keep the debug line filled when from is null or has no playlist.
        String source = "";
        String playlistId = "";
        if (from != null) {
            source = from.getSource();
            e.put("source", source);
        }

        //если проигрывается из плейлиста, вставим id плейлиста
        if (from instanceof AudioPlayerState) {
            AudioPlayerState playerState = (AudioPlayerState) from;
            if (playerState.isFromPlaylist()) {
                // Locale.ENGLISH keeps the digits ASCII; owner -5 with playlist 12 gives "-5_12".
                playlistId = String.format(Locale.ENGLISH, "%d_%d", playerState.getOwnerId(), playerState.getPlaylistId());
                e.put("playlist_id", playlistId);
            }
        }

        e.send();
        L.debug(TAG, TRACKER_TAG,
                "Send audio_play stat",
                "duration:", duration,
                "time:", startTime,
                "source:", source,
                "playlist_id:", playlistId);
    }
}
