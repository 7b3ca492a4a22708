package sova.media;

import android.support.annotation.NonNull;

import com.vk.media.player.PlayerBase;

/** The video players in use, handed to the videos that play; a video hears its player's events. */
public final class PlayerPool {
    private PlayerPool() {
    }

    /** Events of the player a video holds. */
    public interface Listener {
        void onPlayerPrepared(PlayerBase player, int index, int duration);

        void onPlayerReady(PlayerBase base);

        void onPlayerTimeUpdate(PlayerBase base, int position, int duration);

        void onPlayerCompleted(PlayerBase base);

        void onPlayerProgress(PlayerBase base, int position);

        void onPlayerPositionChanged(PlayerBase base, int currentPosition);

        void onPlayerPaused(PlayerBase base);

        void onPlayerReleased(PlayerBase base, int flags);

        void onPlayerMuted(PlayerBase base);

        void onPlayerAcquired(@NonNull PlayerBase base);

        void onPlayerDetached(@NonNull PlayerBase base);
    }
}
