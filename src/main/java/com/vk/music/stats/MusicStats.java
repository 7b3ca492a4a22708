/*
 * Static entry point that forwards music popup, background-toggle and playback events to a fixed
 * list of listeners, calling each one in list order with the same arguments. The list is built
 * once at class load and holds a PinnedMessageMigration followed by a MusicStatsTracker.
 * trackBackgroundPlayback is handled here instead of being passed on. It sends a unique stat for a
 * logged-out user whose background listening reached five minutes, when the current UTC day
 * differs from the last report time stored through AudioPlayer.
 */
package com.vk.music.stats;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import sova.x.audio.player.AudioPlayer;
import sova.x.audio.player.MediaPlayerHelperI.PlayCallback;
import sova.x.auth.AuthSession;
import sova.x.live.base.StatEvent;

public final class MusicStats {

    /**
     * Fixed-size list from Arrays.asList; if one listener throws, the listeners after it never
     * receive that event.
     */
    private static List<MusicStatsListener> listeners =
            Arrays.<MusicStatsListener>asList(new PinnedMessageMigration(), new MusicStatsTracker());

    public static void showAdsPopup(PlayCallback to) {
        for (MusicStatsListener listener : listeners) {
            listener.showAdsPopup(to);
        }
    }

    public static void showDownloadPopup(PlayCallback to) {
        for (MusicStatsListener listener : listeners) {
            listener.showDownloadPopup(to);
        }
    }

    public static void showExclusivePopup(String from, boolean clicked) {
        for (MusicStatsListener listener : listeners) {
            listener.showExclusivePopup(from, clicked);
        }
    }

    public static void showBackgroundPopup(boolean clicked) {
        for (MusicStatsListener listener : listeners) {
            listener.showBackgroundPopup(clicked);
        }
    }

    public static void showAllPopup(String from) {
        for (MusicStatsListener listener : listeners) {
            listener.showAllPopup(from);
        }
    }

    public static void tryPopup(String to) {
        for (MusicStatsListener listener : listeners) {
            listener.tryPopup(to);
        }
    }

    public static void onBackgroundToggled(boolean enabled) {
        for (MusicStatsListener listener : listeners) {
            listener.onBackgroundToggled(enabled);
        }
    }

    public static void trackAudioPlay(String audioId, long startTime, long duration, boolean completeListen,
                                   PlayCallback from) {
        for (MusicStatsListener listener : listeners) {
            listener.trackAudioPlay(audioId, startTime, duration, completeListen, from);
        }
    }

    /**
     * Отправляет стату о том, сколько музыки прослушал неавторизованный пользователь.
     */
    public static void trackBackgroundPlayback(long secs) {
        if (!AuthSession.getInstance().isLoggedIn()) {
            // Integer division floors, so 299 seconds gives 4 minutes and is ignored, while 300
            // gives 5 and passes.
            long minuts = secs / 60;

            if (minuts >= 5) {
                // Runs before the stored last report time is read below.
                AudioPlayer.refresh();

                Date now = new Date();
                Date lastStatsTime = new Date(AudioPlayer.getLastBackgroundStatsTime());

                // Both dates become UTC day strings, so days are compared by calendar date rather
                // than by 24 hours elapsed: a report at 23:59 UTC and one at 00:01 UTC the next
                // day count as different days.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (!format.format(now).equals(format.format(lastStatsTime))) {
                    // The time is stored before sending, so a later call on the same UTC day finds
                    // equal strings and sends nothing.
                    AudioPlayer.setLastBackgroundStatsTime(now.getTime());

                    new StatEvent("audio_played_in_bg_more_than_5_minutes")
                            .setUnique(true)
                            .send();
                }
            }
        }
    }
}
