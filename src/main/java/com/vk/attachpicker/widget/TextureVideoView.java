/*
 * Creates the MediaPlayer in openVideo only when both a uri and a surface exist, so whichever of
 * setVideoURI and onSurfaceTextureAvailable comes last starts it. Until onPrepared, start and
 * seekTo calls are recorded in playWhenReady and seekWhenReady, and onPrepared applies them. loop
 * and sound are stored and applied to each new player. Destroying the surface releases the player;
 * a new surface reopens the same uri. applyScale turns the video and view sizes into a transform
 * matrix.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import sova.media.VideoScale;

/**
 * Plays one video file on a TextureView with a MediaPlayer. The player is prepared once both the
 * source and the surface are there; calls made before that apply when it is ready.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    @Nullable private MediaPlayer player;
    @Nullable private Uri uri;
    @Nullable private Surface surface;
    /**
     * True only between onPrepared and release; until then the getters return 0 or false.
     */
    private boolean prepared;
    private boolean playWhenReady;
    /**
     * -1 means no pending seek; only the last seekTo made before preparation is kept.
     */
    private int seekWhenReady = -1;
    private boolean loop;
    private boolean sound = true;
    private VideoScale.ScaleType scaleType = VideoScale.ScaleType.FIT;
    /**
     * Set by each onPrepared and left unchanged by release.
     */
    private int videoWidth;
    private int videoHeight;
    @Nullable private MediaPlayer.OnPreparedListener preparedListener;
    @Nullable private MediaPlayer.OnCompletionListener completionListener;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    public void setOnPreparedListener(@Nullable MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(@Nullable MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        // Applies at once to a live player; otherwise openVideo applies the stored value.
        if (player != null) player.setLooping(loop);
    }

    public void setSound(boolean sound) {
        this.sound = sound;
        if (player != null) player.setVolume(sound ? 1f : 0f, sound ? 1f : 0f);
    }

    public void setScaleType(VideoScale.ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScale();
    }

    public void start() {
        if (prepared && player != null) {
            player.start();
        } else {
            // Deferred: onPrepared starts the player if this flag is still set.
            playWhenReady = true;
        }
    }

    public void play() {
        start();
    }

    public void pause() {
        // Clearing the flag also cancels a start that is still waiting for preparation.
        playWhenReady = false;
        if (prepared && player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(int ms) {
        if (prepared && player != null) {
            player.seekTo(ms);
        } else {
            seekWhenReady = ms;
        }
    }

    public boolean isPlaying() {
        return prepared && player != null && player.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared && player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared && player != null ? player.getDuration() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // uri and surface are left as they are, so a later openVideo can prepare the same video
        // again.
        prepared = false;
    }

    private void openVideo() {
        if (uri == null || surface == null) return;
        // Drops any previous player, so each view has at most one player.
        release();
        final MediaPlayer mp = new MediaPlayer();
        // Assigned before setDataSource so that a failure there releases this player; after a
        // failure, no prepared callback ever comes.
        player = mp;
        try {
            mp.setDataSource(getContext(), uri);
        } catch (Exception e) {
            release();
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(loop);
        mp.setVolume(sound ? 1f : 0f, sound ? 1f : 0f);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
                prepared = true;
                videoWidth = m.getVideoWidth();
                videoHeight = m.getVideoHeight();
                applyScale();
                // The pending seek runs before the listener and the deferred start, so playback
                // begins at the requested position.
                if (seekWhenReady >= 0) {
                    m.seekTo(seekWhenReady);
                    seekWhenReady = -1;
                }
                if (preparedListener != null) preparedListener.onPrepared(m);
                if (playWhenReady) m.start();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                if (completionListener != null) completionListener.onCompletion(m);
            }
        });
        mp.prepareAsync();
    }

    private void applyScale() {
        int w = getWidth();
        int h = getHeight();
        // Runs again from onSizeChanged and onPrepared, so it is safe to skip until both the view
        // size and the video size are known.
        if (w == 0 || h == 0 || videoWidth == 0 || videoHeight == 0) return;
        float sx = (float) videoWidth / w;
        float sy = (float) videoHeight / h;
        // TextureView stretches the video over the whole view; scaling by sx/s and sy/s restores
        // its proportions. For example, a 1920×1080 video in a 1080×1080 view gives sx 1.78 and sy
        // 1. FIT uses the larger value and gives a scale of (1, 0.56), a centred band. CENTER_CROP
        // uses the smaller and gives (1.78, 1), overflowing sideways. Any other type behaves like
        // FIT.
        float s = scaleType == VideoScale.ScaleType.CENTER_CROP ? Math.min(sx, sy) : Math.max(sx, sy);
        Matrix m = new Matrix();
        // Scaling about the view's centre keeps the video centred.
        m.setScale(sx / s, sy / s, w / 2f, h / 2f);
        setTransform(m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyScale();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // If a uri was set before the surface existed, this is the call that opens it.
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself; only the Surface
        // wrapper is released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
