package sova.x.audio.player;

/**
 * The player's contracts that screens and statistics name.
 */
public interface MediaPlayerHelperI {

    /**
     * Where a playback request came from (a screen or list); statistics report getSource().
     */
    interface PlayCallback {
        String getSource();
    }
}
