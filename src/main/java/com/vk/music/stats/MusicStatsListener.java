/*
 * Package-private callback set that MusicStats passes each music stats event to.
 */
package com.vk.music.stats;

import sova.x.audio.player.MediaPlayerHelperI.PlayCallback;

interface MusicStatsListener {

    void showAdsPopup(PlayCallback to);

    void showDownloadPopup(PlayCallback to);

    void showExclusivePopup(String from, boolean clicked);

    void showBackgroundPopup(boolean clicked);

    void showAllPopup(String from);

    void tryPopup(String to);

    void onBackgroundToggled(boolean enabled);

    /**
     * The from argument may be null; MusicStatsTracker checks for that before reading the source.
     */
    void trackAudioPlay(String audioId, long startTime, long duration, boolean completeListen,
                        PlayCallback from);
}
