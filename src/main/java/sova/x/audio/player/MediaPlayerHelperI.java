package sova.x.audio.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import sova.x.audio.MusicTrack;

/**
 * One player of audio addresses (ExoPlayerHelper): it plays one address at a time and reports to its listener.
 */
public interface MediaPlayerHelperI {

    void stop();

    @NonNull
    PlayerState getState();

    int getId();

    PlayCallback getCallback();

    void reset();

    void play(@Nullable MusicTrack track, String url, @Nullable PlayCallback playCallback) throws IOException;

    boolean restart();

    /** Seeks to the offset in milliseconds; false while it can't seek. */
    boolean seekTo(int offset);

    boolean resume();

    boolean pause();

    /** Milliseconds. */
    long getDuration();

    /** Milliseconds. */
    long getPosition();

    void setVolume(float volume);

    int getAudioSessionId();

    boolean isSeekable();

    boolean isLive();

    /**
     * Where a playback request came from (a screen or list); statistics report getSource().
     */
    interface PlayCallback {
        String getSource();
    }

    /** What a player reports: prepared, progress and buffering (milliseconds, percent), the end, a failure. */
    interface MediaPlayerHelperListener {
        enum ErrorType {
            unknown
        }

        void onPrepared(MediaPlayerHelperI player, int duration);

        void onProgress(MediaPlayerHelperI player, int position);

        void onBufferingUpdate(MediaPlayerHelperI player, int percent);

        void onCompletion(MediaPlayerHelperI player);

        void onError(MediaPlayerHelperI player, ErrorType type);
    }
}
