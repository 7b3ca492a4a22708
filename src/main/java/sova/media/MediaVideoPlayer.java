package sova.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

import com.vk.media.player.PlayerBase;
import com.vk.media.player.PlayerController;
import com.vk.media.player.video.VideoTextureView;

import sova.app.utils.L;

/**
 * The video player that PlayerPool hands out: the platform MediaPlayer drawing into the attached
 * VideoTextureView. Its calls run on the pool's player thread; events reach the listeners through
 * the dispatcher (main thread), progress ticks every 500 ms while it plays.
 * The PlayerBase vocabulary its callers use: getBufferPercent() is the quality it was prepared
 * with, isPrepared() answers "played to the end", setFlags(...) starts playing, play() lets go of
 * the view, reset()/release() hold and free the playback controller around a seek-bar drag.
 */
public final class MediaVideoPlayer extends PlayerBase implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final long TICK_MS = 500L;

    private final Handler main = new Handler(Looper.getMainLooper());
    @Nullable
    private MediaPlayer mediaPlayer;
    @Nullable
    private Surface surface;
    private int quality = -1;
    private long startPosition;
    private boolean prepared;
    private boolean completed;
    private boolean playWhenReady;
    private boolean paused;
    private float volume = 1f;
    private float speed = 1f;
    private final VideoSize videoSize = new VideoSize();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = mediaPlayer;
            if (mp != null && prepared && isPlaying()) {
                listeners.onProgress(MediaVideoPlayer.this, getCurrentPosition(), getDuration());
                main.postDelayed(this, TICK_MS);
            }
        }
    };

    public MediaVideoPlayer(Context context, VideoSource source) {
        super(context, source);
        playbackController.setControl(new PlayerController.PlayerControl() {
            @Override
            public void play() {
                if (!paused) {
                    resume();
                }
            }

            @Override
            public void pause() {
                MediaVideoPlayer.this.pause();
            }

            @Override
            public void seek(int position) {
                seekTo(position);
            }

            @Override
            public void setPaused(boolean p) {
                paused = p;
            }
        });
    }

    /** Opens path (quality is the level it stands for) and starts from startPosition once ready. */
    @Override
    public void prepare(String path, int quality, boolean autoplay, boolean fullscreen, long startPosition) {
        releasePlayer();
        this.quality = quality;
        this.startPosition = startPosition;
        this.prepared = false;
        this.completed = false;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnVideoSizeChangedListener(this);
        mp.setLooping(videoSource.looping);
        if (surface != null) {
            mp.setSurface(surface);
        }
        try {
            mp.setDataSource(context, android.net.Uri.parse(path));
            mp.prepareAsync();
        } catch (Exception e) {
            L.warn(e, "cannot open the video");
            listeners.onError(this, -1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.setVolume(volume, volume);
        if (startPosition > 0) {
            mp.seekTo((int) startPosition);
        }
        listeners.onStarted(this);
        if (playWhenReady) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        main.removeCallbacks(tick);
        listeners.onCompleted(this);
    }

    /** A broken or missing stream (-1: network) or a file that cannot be decoded (1). */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean io = extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT;
        listeners.onError(this, io ? -1 : 1);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        listeners.onBuffering(this, percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoSize.width = width;
        videoSize.height = height;
        listeners.onSizeChanged(this, width, height);
    }

    @Override
    public void play() {
        setVideoTextureView(null);
    }

    /** Releases the MediaPlayer; the listeners hear that this player is gone. */
    @Override
    public void stop() {
        releasePlayer();
        setVideoTextureView(null);
        listeners.onDestroyed(this);
    }

    private void releasePlayer() {
        main.removeCallbacks(tick);
        MediaPlayer mp = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        main.removeCallbacks(tick);
        MediaPlayer mp = mediaPlayer;
        if (mp != null && prepared && mp.isPlaying()) {
            mp.pause();
            listeners.onStopped(this);
        }
    }

    @Override
    public void resume() {
        playWhenReady = true;
        MediaPlayer mp = mediaPlayer;
        if (mp != null && prepared && !mp.isPlaying()) {
            completed = false;
            mp.start();
            main.removeCallbacks(tick);
            main.post(tick);
        }
    }

    @Override
    public void attachView(@NonNull VideoTextureView view) {
        setVideoTextureView(view);
    }

    @Override
    public void detachView(@NonNull VideoTextureView view) {
        if (videoTextureView == view) {
            setVideoTextureView(null);
        }
    }

    @Override
    protected void setVideoTextureView(@Nullable VideoTextureView view) {
        if (view == videoTextureView) {
            return;
        }
        if (videoTextureView != null) {
            videoTextureView.setSurfaceTextureListener(null);
            setSurface(null);
        }
        super.setVideoTextureView(view);
        if (view != null) {
            view.setSurfaceTextureListener(this);
            SurfaceTexture texture = view.getSurfaceTexture();
            if (texture != null) {
                setSurface(new Surface(texture));
            }
        }
    }

    private void setSurface(@Nullable Surface s) {
        if (surface != null) {
            surface.release();
        }
        surface = s;
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.setSurface(s);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        setSurface(new Surface(texture));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /** Starts (or restarts after the end) playing. */
    @Override
    public void setFlags(boolean restart, boolean scaling) {
        resume();
    }

    @Override
    public void setScaleType(int type) {
        if (videoTextureView != null) {
            videoTextureView.setScaleType(type);
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.setVolume(volume, volume);
        }
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        MediaPlayer mp = mediaPlayer;
        if (mp != null && prepared) {
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
        }
    }

    @Override
    public void seekTo(long position) {
        MediaPlayer mp = mediaPlayer;
        if (mp != null && prepared) {
            completed = false;
            mp.seekTo((int) position);
            listeners.onSeeked(this, (int) position);
        } else {
            startPosition = position;
        }
    }

    @Override
    public int getDuration() {
        MediaPlayer mp = mediaPlayer;
        return mp != null && prepared ? mp.getDuration() : (int) videoSource.duration * 1000;
    }

    @Override
    public boolean isPlaying() {
        MediaPlayer mp = mediaPlayer;
        return mp != null && prepared && mp.isPlaying();
    }

    @Override
    public boolean isPrepared() {
        return completed;
    }

    @Override
    public boolean isMuted() {
        return volume == 0f;
    }

    @Override
    public int getCurrentPosition() {
        MediaPlayer mp = mediaPlayer;
        return mp != null && prepared ? mp.getCurrentPosition() : (int) startPosition;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public VideoSize getVideoSize() {
        return videoSize.isEmpty() ? new VideoSize(videoSource.width, videoSource.height) : videoSize;
    }

    @Override
    public int getBufferPercent() {
        return quality;
    }
}
