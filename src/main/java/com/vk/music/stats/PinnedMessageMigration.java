/*
 * Maps each music stats callback to an analytics event sent through the shared VkTracker instance.
 * Popup callbacks become a music_subscription event carrying a popup name and an action, and each
 * play report becomes an audio_play event with the track id, start time and duration.
 */
package com.vk.music.stats;

import com.vk.analytics.eventtracking.Event;
import com.vk.analytics.eventtracking.VkTracker;

import sova.x.audio.player.MediaPlayerHelperI.PlayCallback;

/**
 * The second music stats sink beside MusicStatsTracker (the app's own stats): the same events go to
 * the analytics trackers (VkTracker), the subscription popups as "music_subscription" and each play as
 * "audio_play".
 */
final class PinnedMessageMigration implements MusicStatsListener {

    private static void popup(String popup, String event) {
        VkTracker.instance.trackEvent(Event.builder().name("music_subscription")
                .putString("popup", popup).putString("event", event).build());
    }

    @Override
    public void showAdsPopup(PlayCallback to) {
        popup("ads", "show");
    }

    @Override
    public void showDownloadPopup(PlayCallback to) {
        popup("download", "show");
    }

    @Override
    public void showExclusivePopup(String from, boolean clicked) {
        // A click is reported as the more action, anything else as a show.
        popup("exclusive", clicked ? "more" : "show");
    }

    @Override
    public void showBackgroundPopup(boolean clicked) {
        popup("background", clicked ? "more" : "show");
    }

    @Override
    public void showAllPopup(String from) {
        popup("all", "show");
    }

    @Override
    public void tryPopup(String to) {
        // A target of Purchase_setting sends nothing; any other target, null included, is tracked
        // as a try on the all popup.
        if (!"Purchase_setting".equals(to)) {
            popup("all", "try");
        }
    }

    @Override
    public void onBackgroundToggled(boolean enabled) {
    }

    @Override
    public void trackAudioPlay(String audioId, long startTime, long duration, boolean completeListen, PlayCallback from) {
        Event.Builder e = Event.builder().name("audio_play")
                .putString("audio_id", audioId)
                .putLong("start_time", startTime)
                .putLong("duration", duration);
        // The source key is added only when a callback is given; without one the event goes out
        // with no source.
        if (from != null) {
            e.putString("source", from.getSource());
        }
        VkTracker.instance.trackEvent(e.build());
    }
}
