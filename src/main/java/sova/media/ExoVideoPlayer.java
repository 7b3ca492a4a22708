/*
 * Setters first record volume, speed, play intent and surface in fields, then apply them to a live
 * ExoPlayer, so prepare, which builds a fresh ExoPlayer each time, carries them over. The events
 * listener turns ExoPlayer callbacks into the volatile fields the getters read and into calls on
 * listeners; onIsPlayingChanged starts and stops the progress tick. The surface comes from the
 * texture callbacks and is swapped whether or not a player exists yet. The controller set up in
 * the constructor routes play, pause and seek back into these same methods.
 */
package sova.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.vk.analytics.eventtracking.Event;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.analytics.playback.PlaybackErrors;
import com.vk.media.player.PlayerController;

/**
 * The video player that PlayerPool and the live screens hand out: a TextureVideoPlayer (the view's
 * surface reaches it straight, or through the offscreen renderer) playing through ExoPlayer. The
 * ExoPlayer lives on the looper of the thread that prepares it (the pool's player thread); calls
 * from other threads go there, and the getters read what it last reported. Events reach the
 * listeners through the dispatcher, progress every 500 ms while it plays.
 * The PlayerBase vocabulary its callers use: getBufferPercent() is the quality it was prepared
 * with, isPrepared() answers "played to the end", setFlags(...) starts playing, play() lets go of
 * the view, reset()/release() hold and free the playback controller around a seek-bar drag.
 */
public final class ExoVideoPlayer extends TextureVideoPlayer {
    /**
     * At 500 ms a one-minute clip gives about 120 onProgress calls while it plays.
     */
    private static final long TICK_MS = 500L;

    @Nullable
    private SimpleExoPlayer exoPlayer;
    @Nullable
    private Handler handler;
    @Nullable
    private Surface surface;
    /**
     * Stays -1 until prepare sets it, and releasePlayer leaves it, so it still answers after stop.
     */
    private int quality = -1;
    /**
     * These fields are written on the player's looper and read from any thread by the getters,
     * hence volatile.
     */
    private volatile boolean prepared;
    /**
     * Set when STATE_ENDED is seen; prepare, a seek or a resume clears it, and resume then
     * restarts from 0.
     */
    private volatile boolean completed;
    private volatile boolean playing;
    /**
     * Last known position in ms: set by prepare and seekTo, refreshed by the tick and by pause,
     * pinned to duration at the end; getCurrentPosition never asks ExoPlayer.
     */
    private volatile int position;
    /**
     * Seeded in the constructor and replaced by ExoPlayer's own duration once it is ready.
     */
    private volatile int duration;
    /**
     * The wanted play state, kept apart from the ExoPlayer so a prepare after pause or resume
     * starts in that state.
     */
    private boolean playWhenReady;
    /**
     * Set through the playback controller; while it is true, the controller's play() does not
     * resume.
     */
    private boolean paused;
    /**
     * Volume and speed outlive each ExoPlayer and are applied to the next one in prepare.
     */
    private float volume = 1f;
    private float speed = 1f;
    /**
     * Filled by onVideoSizeChanged; until then getVideoSize falls back to the source's size.
     */
    private final VideoSize videoSize = new VideoSize();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // exoPlayer is read once into a local; the chain stops itself once playing is false or
            // the player is gone.
            SimpleExoPlayer p = exoPlayer;
            if (p != null && playing) {
                position = (int) p.getCurrentPosition();
                listeners.onProgress(ExoVideoPlayer.this, position, duration);
                // Reschedules itself; onIsPlayingChanged and releasePlayer remove pending ticks,
                // so only one chain runs.
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private final Player.Listener events = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            SimpleExoPlayer p = exoPlayer;
            if (p == null) {
                return;
            }
            // prepared keeps repeated READY states, such as after a rebuffer or seek, from firing
            // onStarted again; duration is clamped at 0 because ExoPlayer reports a negative value
            // when it is unknown.
            if (state == Player.STATE_READY && !prepared) {
                prepared = true;
                duration = (int) Math.max(0, p.getDuration());
                listeners.onStarted(ExoVideoPlayer.this);
            } else if (state == Player.STATE_ENDED && !completed) {
                completed = true;
                position = duration;
                listeners.onCompleted(ExoVideoPlayer.this);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playing = isPlaying;
            // Removing pending ticks first keeps one chain; a fresh tick is posted at once, so
            // progress is reported without waiting 500 ms.
            handler.removeCallbacks(tick);
            if (isPlaying) {
                handler.post(tick);
            }
        }

        /** A stream that cannot be had (-1: network) or a file that cannot be played (1). */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Event event = PlaybackErrors.playbackErrorEvent(e, true);
            if (event != null) {
                VkTracker.INSTANCE.trackEvent(event);
            }
            // Only a source error caused by an HttpDataSourceException maps to -1; any other
            // source, renderer or unexpected error maps to 1.
            boolean network = e.type == ExoPlaybackException.TYPE_SOURCE && e.getSourceException() instanceof HttpDataSource.HttpDataSourceException;
            listeners.onError(ExoVideoPlayer.this, network ? -1 : 1);
        }

        @Override
        public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize size) {
            // Stored so that getVideoSize has the size for callers that missed this event.
            videoSize.width = size.width;
            videoSize.height = size.height;
            listeners.onSizeChanged(ExoVideoPlayer.this, size.width, size.height);
        }

        @Override
        public void onIsLoadingChanged(boolean loading) {
            SimpleExoPlayer p = exoPlayer;
            if (p != null) {
                // Reported both when loading starts and when it stops, with the buffered
                // percentage at that moment.
                listeners.onBuffering(ExoVideoPlayer.this, p.getBufferedPercentage());
            }
        }
    };

    public ExoVideoPlayer(Context context, VideoSource source) {
        super(context, source, false);
        // Seeds duration from the source's duration times 1000, so getDuration answers before
        // ExoPlayer reports its own.
        duration = (int) source.duration * 1000;
        playbackController.setControl(new PlayerController.PlayerControl() {
            @Override
            public void play() {
                // A play from the controller is ignored while setPaused(true) holds, so the
                // controller cannot restart a player it was told is paused.
                if (!paused) {
                    resume();
                }
            }

            @Override
            public void pause() {
                ExoVideoPlayer.this.pause();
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

    /** Runs on the player's looper (at once when called there, or before the player exists). */
    private void run(Runnable r) {
        Handler h = handler;
        // Work posted from another thread runs in order behind earlier posts but is not waited
        // for, so the caller returns before it runs.
        if (h == null || h.getLooper() == Looper.myLooper()) {
            r.run();
        } else {
            h.post(r);
        }
    }

    /** Opens path (quality is the level it stands for) and starts from startPosition once ready. */
    @Override
    public void prepare(final String path, final int quality, boolean autoplay, boolean fullscreen, final long startPosition) {
        run(new Runnable() {
            @Override
            public void run() {
                // The previous player is released first, so repeated prepare calls leave one
                // ExoPlayer listening.
                releasePlayer();
                ExoVideoPlayer.this.quality = quality;
                completed = false;
                position = (int) startPosition;
                // Since run() executes inline while no handler exists, the first caller's thread
                // decides where the player lives; a thread without a looper falls back to the main
                // looper.
                Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
                // A new handler per prepare; releasePlayer has already removed the old one's
                // pending ticks.
                handler = new Handler(looper);
                SimpleExoPlayer p = new SimpleExoPlayer.Builder(context).setLooper(looper).build();
                exoPlayer = p;
                p.addListener(events);
                p.setVolume(volume);
                p.setPlaybackParameters(new PlaybackParameters(speed));
                p.setRepeatMode(videoSource.looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                // surface may still be null here; setSurface attaches it later when the texture
                // arrives.
                p.setVideoSurface(surface);
                p.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context))
                        .createMediaSource(MediaItem.fromUri(Uri.parse(path))), startPosition > 0 ? startPosition : 0);
                // Honours the last pause or resume made before or during preparation.
                p.setPlayWhenReady(playWhenReady);
                p.prepare();
            }
        });
    }

    /** Releases the ExoPlayer and the view; the listeners hear that this player is gone. */
    @Override
    public void stop() {
        run(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                setSurface(null);
            }
        });
        // super.stop and onDestroyed run at once on the calling thread, while the release is
        // posted when called off the looper, so listeners can hear onDestroyed before the
        // ExoPlayer is released.
        super.stop();
        listeners.onDestroyed(this);
    }

    private void releasePlayer() {
        SimpleExoPlayer p = exoPlayer;
        // exoPlayer is cleared before release so that ticks and callbacks reading it see null;
        // resetting prepared lets the next READY fire onStarted again.
        exoPlayer = null;
        prepared = false;
        playing = false;
        if (p != null) {
            // handler is non-null whenever a player exists, since prepare creates both.
            handler.removeCallbacks(tick);
            p.removeListener(events);
            p.release();
        }
    }

    @Override
    public void pause() {
        run(new Runnable() {
            @Override
            public void run() {
                playWhenReady = false;
                SimpleExoPlayer p = exoPlayer;
                // Only a player set to play saves its position on pause; for any other, pause just
                // records the intent.
                if (p != null && p.getPlayWhenReady()) {
                    p.setPlayWhenReady(false);
                    position = (int) p.getCurrentPosition();
                }
            }
        });
    }

    @Override
    public void resume() {
        run(new Runnable() {
            @Override
            public void run() {
                playWhenReady = true;
                SimpleExoPlayer p = exoPlayer;

                if (p != null) {
                    // After the end, resume rewinds to 0 instead of staying at the end.
                    if (completed) {
                        completed = false;
                        p.seekTo(0);
                    }
                    p.setPlayWhenReady(true);
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        super.onSurfaceTextureAvailable(texture, width, height);
        // The Surface is built on the calling thread and handed to the looper, where setSurface
        // releases any previous one.
        final Surface s = new Surface(texture);
        run(new Runnable() {
            @Override
            public void run() {
                setSurface(s);
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // When posted, the surface is detached only after this method has returned.
        run(new Runnable() {
            @Override
            public void run() {
                setSurface(null);
            }
        });
        return super.onSurfaceTextureDestroyed(texture);
    }

    private void setSurface(@Nullable Surface s) {
        // The old Surface is released only when a different one replaces it, so setting the same
        // Surface twice keeps it alive.
        if (surface != null && surface != s) {
            surface.release();
        }
        surface = s;
        SimpleExoPlayer p = exoPlayer;
        if (p != null) {
            p.setVideoSurface(s);
        }
    }

    /** Starts (or restarts after the end) playing. */
    @Override
    public void setFlags(boolean restart, boolean scaling) {
        // Goes through resume, which rewinds to 0 if the end had been reached.
        resume();
    }

    @Override
    public void setScaleType(int type) {
        // Applies only when a texture view exists; otherwise the call does nothing.
        if (videoTextureView != null) {
            videoTextureView.setScaleType(type);
        }
    }

    @Override
    public void setVolume(final float volume) {
        // Stored first so the next prepare applies it; isMuted reads this field, so 0f counts as
        // muted.
        this.volume = volume;
        run(new Runnable() {
            @Override
            public void run() {
                SimpleExoPlayer p = exoPlayer;
                if (p != null) {
                    p.setVolume(volume);
                }
            }
        });
    }

    @Override
    public void setSpeed(final float speed) {
        // setSpeed(1.5f) builds PlaybackParameters(1.5f), leaving pitch at its default.
        this.speed = speed;
        run(new Runnable() {
            @Override
            public void run() {
                SimpleExoPlayer p = exoPlayer;
                if (p != null) {
                    p.setPlaybackParameters(new PlaybackParameters(speed));
                }
            }
        });
    }

    @Override
    public void seekTo(final long position) {
        // Updated at once so getCurrentPosition shows the target before the seek runs; with no
        // player only this field changes.
        this.position = (int) position;
        run(new Runnable() {
            @Override
            public void run() {
                SimpleExoPlayer p = exoPlayer;
                if (p != null) {
                    // A seek clears completed, so reaching the end again fires onCompleted again.
                    completed = false;
                    p.seekTo(position);
                }
            }
        });
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isPlaying() {
        // Mirrors ExoPlayer's isPlaying, which is false while buffering even when playback is
        // wanted.
        return playing;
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
        return position;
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
        // Until ExoPlayer reports a size, a new VideoSize holding the source's width and height is
        // returned.
        return videoSize.isEmpty() ? new VideoSize(videoSource.width, videoSource.height) : videoSize;
    }

    @Override
    public int getBufferPercent() {
        return quality;
    }
}
