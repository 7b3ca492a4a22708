/*
 * Abstract base for a video player that keeps the context and source video given at construction,
 * an optional texture view, a playback controller and an event dispatcher, and leaves playback,
 * seeking and state queries to subclasses. Listeners passed to addListener and removeListener go
 * straight into the shared dispatcher. reset and release act only through the playback controller,
 * calling its stop and resume. VideoSize and VideoSource carry the video's dimensions, identity
 * and stream addresses, and the surface listener is exposed through the narrower PlaybackListener
 * type.
 */
package com.vk.media.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

import com.vk.media.player.PlayerEvents.PlayerEventDispatcher;
import com.vk.media.player.PlayerEvents.PlayerListener;
import com.vk.media.player.video.VideoTextureView;

import java.util.Objects;

public abstract class PlayerBase {

    /**
     * Callbacks for playback starting and stopping, plus a query for whether the listener is
     * active.
     */
    public abstract static interface PlaybackListener {

        public void onStart();

        public void onStop();

        public boolean isActive();
    }


    public static class VideoSize {
        public int width;
        public int height;

        public VideoSize() {

        }

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Empty when either dimension is zero, since the product is then zero; for example 1920x0
         * is empty.
         */
        public final boolean isEmpty() {
            return this.width * this.height == 0;
        }
    }

    /**
     * Equality and hashing use only videoId, ownerId and videoUniqueIndex. Two sources with
     * different URLs, sizes or durations still compare equal, and both methods use the same three
     * fields so they stay consistent for hashed collections.
     */
    public static class VideoSource extends VideoSize {

        public int videoId;
        public int ownerId;
        public long duration;
        /** Adaptive stream addresses (DASH, HLS); null when the video has none. */
        public String dashUrl;
        public String hlsUrl;
        public boolean live;
        public boolean looping = false;
        @Keep
        public int videoUniqueIndex = 0;

        @Override
        public boolean equals(Object o) {
            if (this == o){
                return true;
            }
            if (!(o instanceof VideoSource)){
                return false;
            }
            VideoSource that = (VideoSource) o;
            return this.videoId == that.videoId && this.ownerId == that.ownerId && this.videoUniqueIndex == that.videoUniqueIndex;
        }

        @Override
        public int hashCode() {
            return Objects.hash(videoId, ownerId,videoUniqueIndex);
        }

        @Override
        public String toString() {
            // Leaves out the stream URLs, live and looping flags and the unique index.
            return "vid: " + videoId + ", oid:" + ownerId + ", size:" + width + "x" + height + ", duration:" + duration;
        }

    }

    /**
     * Adds surface texture access and callbacks for size changes and the surface appearing or
     * being destroyed.
     */
    public abstract static interface SurfaceListener extends PlaybackListener {
        public abstract TextureView.SurfaceTextureListener getSurfaceTextureListener();

        public abstract SurfaceTexture getSurfaceTexture();

        public abstract void onVideoSizeChanged(int width, int height, boolean flipped);

        public abstract void onSurfaceAvailable(SurfaceTexture surface, int width, int height, boolean flipped);

        public abstract void onSurfaceDestroyed();
    }


    protected final Context context;

    protected final VideoSource videoSource;

    /**
     * May be null. It is set only through setVideoTextureView.
     */
    protected VideoTextureView videoTextureView;

    protected final PlayerController playbackController = new PlayerController();

    protected final PlayerEventDispatcher listeners = new PlayerEventDispatcher();

    /**
     * Nothing here assigns it, so it stays null until a subclass sets it.
     */
    protected SurfaceListener surfaceListener;


    public PlayerBase(Context context, VideoSource video) {
        this.context = context;
        this.videoSource = video;
    }

    protected void setVideoTextureView(@Nullable VideoTextureView videoTextureView) {
        this.videoTextureView = videoTextureView;
    }

    @Nullable
    public final PlaybackListener getSurfaceListener() {
        return surfaceListener;
    }

    /**
     * Unlike removeListener, subclasses may override this one.
     */
    public void addListener(PlayerListener listener) {
        listeners.addListener(listener);
    }

    public final void removeListener(PlayerListener listener) {
        listeners.removeListener(listener);
    }

    public final PlayerController getPlaybackController() {
        return playbackController;
    }

    /**
     * Stops the controller and leaves the player object usable.
     */
    public void reset() {
        playbackController.stop();
    }

    public final void release() {
        playbackController.resume();
    }

    /**
     * Subclasses supply loading, flags, autoplay and the start position.
     */
    public abstract void prepare(String path, int flags, boolean autoplay, boolean fullscreen, long startPositionUs);

    public abstract void play();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void attachView(@NonNull VideoTextureView videoTextureView);

    public abstract void detachView(@NonNull VideoTextureView videoTextureView);

    public abstract void setFlags(boolean fullscreen, boolean scaling);

    public abstract void setScaleType(int type);

    public abstract void setVolume(float volume);

    public abstract void setSpeed(float speed);

    public abstract void seekTo(long position);

    /** To the start of the window (one video: its start). */
    public void seekToWindow(int window) {
        seekTo(0L);
    }

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract boolean isPrepared();

    public abstract boolean isMuted();

    public abstract int getCurrentPosition();

    public abstract float getVolume();

    public abstract float getSpeed();

    public abstract VideoSize getVideoSize();

    public abstract int getBufferPercent();

}
