/*
 * Adapts a native media Player to the PlayerBase interface and draws its video onto a
 * TextureView's surface. prepare only records the source path. start opens and plays it at once
 * when a Surface exists; otherwise it sets pendingPlay, and onSurfaceTextureAvailable opens and
 * plays when a texture arrives. attachView and detachView register this object as the view's
 * texture listener and call the surface callbacks directly for textures that already exist. stop
 * tears down and nulls the player, after which the player-guarded calls do nothing.
 */
package sova.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

import com.zenvatix.mediaengine.Player;
import com.vk.media.player.PlayerBase;
import com.vk.media.player.video.VideoTextureView;

public final class EnginePlayer extends PlayerBase implements TextureView.SurfaceTextureListener {

    /**
     * Created with the object and nulled by stop; no method creates another, so the null checks
     * below guard every use after stop.
     */
    private Player                  player = new Player();
    /**
     * Holds the streamId argument of prepare and is returned as-is by getBufferPercent.
     */
    private int                     startPosition;
    private Surface                 surface;
    /**
     * Set when start runs without both a surface and a player; onSurfaceTextureAvailable consumes
     * it once.
     */
    private boolean                 pendingPlay;
    private String                  sourcePath;

    public EnginePlayer(final Context context, final VideoSource videoSource) {
        super(context, videoSource);
        // Only event codes 2 and 3 reach the listeners. Code 2 reports completion and then the
        // stop. Code 3 reports prepared (started) and then the size read from the player. Codes 0
        // and 1 are ignored.
        player.setLateCallback(new Player.EventCallback() {
            @Override
            public void onEvent(final int i) {
                switch (i) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    listeners.onCompleted(EnginePlayer.this);
                    listeners.onStopped(EnginePlayer.this);
                    break;
                case 3:
                    listeners.onStarted(EnginePlayer.this);
                    listeners.onSizeChanged(EnginePlayer.this, player.getVideoWidth(), player.getVideoHeight());
                    break;
                }
            }
        });
    }

    @Override
    public void prepare(final String url, final int streamId, final boolean preload, final boolean play, final long pos) {
        // Only records the source; the preload, play and pos arguments are not used, and nothing
        // is opened until start or a later surface arrival.
        this.sourcePath = url;
        this.startPosition = streamId;
    }

    public void start(final boolean autoPlay, final boolean userAction) {
        // Example: start before any view is attached leaves pendingPlay true, so attaching a view
        // whose texture is ready then opens and plays the source.
        if (surface != null && player != null) {
            player.open(sourcePath);
            player.play();
            return;
        }
        // Playback starts once the surface becomes available
        pendingPlay = true;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        // Uses the player's playback position truncated to int; 0 once stop has released the
        // player.
        return player != null ? (int) player.getPlaybackPosition() : 0;
    }

    @Override
    public void setSpeed(float mSpeed) {

    }

    @Override
    public float getSpeed() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void seekTo(long mSeekTime) {
        if (player != null) {
            player.seek(mSeekTime);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        return 0;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public VideoSize getVideoSize() {
        return player != null ? new VideoSize(player.getVideoWidth(), player.getVideoHeight()) : new VideoSize();
    }

    @Override
    public int getBufferPercent() {
        return startPosition;
    }

    @Override
    public void stop() {
        if (player != null) {
            // The callback is cleared first so no completion or prepared events reach listeners
            // during teardown, and the surface is detached before stop and release.
            player.setLateCallback(null);
            player.setSurface(null);
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void attachView(@Nullable final VideoTextureView view) {
        // Re-attaching the same view returns early so the listener and surface are not set up
        // twice.
        if (view == videoTextureView) {
            return;
        }

        if (view != null) {
            view.setSurfaceTextureListener(this);
            SurfaceTexture texture = view.getSurfaceTexture();
            // TextureView does not report an already-available texture to a newly set listener, so
            // the available callback is invoked directly.
            if (texture != null) {
                onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        } else if (videoTextureView != null) {
            SurfaceTexture texture = videoTextureView.getSurfaceTexture();
            videoTextureView.setSurfaceTextureListener(null);
            // Calling the destroyed callback directly releases the Surface and unbinds it from the
            // player when the view is detached.
            if (texture != null) {
                onSurfaceTextureDestroyed(texture);
            }
        }

        super.setVideoTextureView(view);
    }

    @Override
    public void detachView(@NonNull final VideoTextureView view) {
        if (videoTextureView == view) {
            attachView(null);
        }
    }

    @Override
    public void play() {
        // Clears the view through the base setter, without the listener removal and surface
        // release that attachView(null) performs.
        setVideoTextureView(null);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture st, final int width, final int height) {
        surface = new Surface(st);

        // After stop the player is null, so the Surface is kept but nothing is bound or played.
        if (player != null) {
            player.setSurface(surface);

            if (pendingPlay) {
                // Cleared before opening so a later texture arrival does not open and play the
                // source a second time.
                pendingPlay = false;
                player.open(sourcePath);
                player.play();
            }
        }
    }

    /** Starts playing (the PlayerBase name its callers use). */
    @Override
    public void setFlags(boolean autoPlay, boolean userAction) {
        start(autoPlay, userAction);
    }

    @Override
    public void setScaleType(int type) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        if (surface != null) {
            if (player != null) {
                player.setSurface(null);
            }
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself; only the Surface
        // wrapper is released here.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {

    }
}
