package sova.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.vk.media.player.PlayerBase;
import com.vk.media.player.video.VideoTextureView;

import sova.api.VideoFile;

public interface VideoPlayer2 {
    void addCallback(@NonNull Callback2 callback);
    void showError(@StringRes int resId);
    void setViewport(int width, int height);
    /** The player is ready; playing tells whether it plays. */
    void onReady(boolean playing);

    void seekTo(int dst);
    void setVideoSize(int width, int height);
    /** Playback position and duration (ms). */
    void onProgress(int position, int duration);
    boolean isPrepared();
    void onVideoChanged(VideoFile videoFile);
    void onPlaybackStarted();
    void onPlaybackPaused();
    void onLoadingStarted();
    void onPlaybackCompleted();
    /** Shows the controls as the video's state now is. */
    void refreshState();
    /** Whether the video's position is remembered for a later start. */
    boolean shouldSavePosition();
    /** The player plays without sound. */
    void onMuted();
    boolean isFullscreen();
    void detach();
    void mute();
    void unmute();
    /** On screen and able to show the video. */
    boolean isActive();
    boolean isMuted();
    float getPercentageOnScreen();
    int getPosition();
    int getScreenCenterDistance();
    int getSessionId();

    /**
     * callback must not be null, the same rule that addCallback keeps.
     */
    void setCallback(@NonNull Callback2 callback);

    /**
     * Callback2 both answers state queries and receives player events. getController and getPlayer
     * are nullable, so callers must check their results before use.
     */
    interface Callback2 {
        boolean isVisible();
        boolean isLoading();
        boolean isAdPlaying();
        boolean isFullscreen();
        boolean isPlaying();
        boolean isPaused();
        boolean isEnded();
        boolean isSeeking();
        @Nullable VideoPlayer getController();
        @Nullable PlayerBase getPlayer();
        int getDuration();
        void onTextureAttached(@NonNull VideoTextureView textureView);
        void onTextureDetached(@NonNull VideoTextureView textureView);
        void onStart();
        void onReady();
        void onBuffering();
        void onSeek();
        void onPositionChanged(int progress);
        void onPlayStateChanged(boolean isPlaying);
        void onPlayerChanged(@NonNull VideoPlayer2 player);
        void onPlayerAttached(VideoPlayer2 videoPlayer2);
        void onPlayerReleased(VideoPlayer2 videoPlayer2);

        /** Ten seconds forward or back. */
        void skip(boolean forward);

        void attachTextureView(@NonNull VideoTextureView textureView);

        /** Plays in this view. */
        void play(VideoPlayer2 view);

        void pause();

        void seekTo(int position);

        @Nullable
        PlaybackStats getStats();
    }
}
