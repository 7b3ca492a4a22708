package sova.x.audio.player;

import android.support.annotation.Nullable;

import sova.x.audio.PlayerAction;

/**
 * A snapshot of the current track and its position, handed to PlayerListener.
 */
public final class PlaybackInfo {
    @Nullable private final PlayerTrack track;
    private final int position;
    private final int duration;
    private final int buffered;

    public PlaybackInfo(@Nullable PlayerTrack track, int position, int duration, int buffered) {
        this.track = track;
        this.position = position;
        this.duration = duration;
        this.buffered = buffered;
    }

    @Nullable
    public final PlayerTrack getTrack() {
        return track;
    }

    public final boolean hasTrack() {
        return track != null;
    }

    public final boolean isValid() {
        return track != null;
    }

    public final String getTitle() {
        return track == null ? null : track.title;
    }

    public final String getArtist() {
        return track == null ? null : track.artist;
    }

    /** False only for an ad slot; this player plays no ads. */
    public final boolean isMusicTrack() {
        return true;
    }

    /** An ad slot plays; this player plays no ads. */
    public final boolean isAd() {
        return !isMusicTrack();
    }

    /** The line under the title: the artist. */
    public final String getSubtitle() {
        return getArtist();
    }

    /**
     * Whether any of the actions can be done now: with a track every one but skipping an ad (there
     * are no ads), without one none.
     */
    public final boolean isActionAvailable(PlayerAction... actions) {
        if (track == null) {
            return false;
        }
        for (PlayerAction action : actions) {
            if (action != PlayerAction.skipAd || isAd()) {
                return true;
            }
        }
        return false;
    }

    /** Only ads hide the artist; this player plays no ads. */
    public final boolean isArtistHidden() {
        return false;
    }

    /** Position in milliseconds. */
    public final int getPosition() {
        return position;
    }

    /** Duration in milliseconds. */
    public final int getDuration() {
        return duration;
    }

    /** Buffered part in percent. */
    public final int getBuffered() {
        return buffered;
    }

    /** Played part in percent. */
    public final int getProgress() {
        return duration <= 0 ? 0 : (int) (100L * position / duration);
    }
}
