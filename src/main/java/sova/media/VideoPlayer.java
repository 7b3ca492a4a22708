package sova.media;

/** Playback that follows the audio focus and the system volume of the screen it plays on. */
public interface VideoPlayer {
    /** Focus lost or the screen paused. */
    void onPaused();

    /** Focus back. */
    void onResumed();

    /** The media volume went to zero. */
    void onMuted();

    /** The media volume came back. */
    void onUnmuted();
}
