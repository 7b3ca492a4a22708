package sova.x.audio.player;

/**
 * What the player is doing: a track plays or is paused; STOPPED after a queue ran out or stop();
 * IDLE before anything was played.
 */
public enum PlayerState {
    PLAYING, PAUSED, STOPPED, IDLE;

    public final boolean isPlaying() {
        return this == PLAYING;
    }
}
