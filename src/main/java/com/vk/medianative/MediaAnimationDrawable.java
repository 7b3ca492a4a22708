/*
 * Plays a natively decoded animation as a Drawable, stepping frames on a private background thread
 * and redrawing on the main thread. The player is itself the Runnable posted to playbackHandler.
 * After each step it reports through its listener, which schedules the next step after a delay,
 * cancels pending steps on completion, or posts invalidation and the ready callback to the main
 * looper. start posts the first step, stop cancels the pending one, and finalize recycles the
 * player and quits the thread.
 */
package com.vk.medianative;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

public class MediaAnimationDrawable extends BitmapDrawable implements Animatable {

    public interface Callback {

        void onPrepared(MediaAnimationDrawable drawable);
    }

    private final HandlerThread thread = new HandlerThread("MediaAnimationDrawableThread");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler playbackHandler;
    private final MediaAnimationPlayer player;

    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    private final Runnable prepareRunnable = new Runnable() {
        @Override
        public void run() {
            if (readyCallback != null) {
                readyCallback.onPrepared(MediaAnimationDrawable.this);
            }
        }
    };

    private Callback readyCallback;

    private MediaAnimationDrawable(String path, int bufferMode, boolean loop) {
        this.player = new MediaAnimationPlayer(path, -1, loop);
        this.player.setListener(new MediaAnimationPlayer.Listener() {
            @Override
            public void onPrepared() {
                mainHandler.post(prepareRunnable);
            }

            @Override
            public void onRedraw() {
                mainHandler.post(invalidateRunnable);
            }

            @Override
            public void onDraw(long delay) {
                // The player is reposted here, so the single post in start keeps the animation
                // ticking until onComplete or stop removes it.
                playbackHandler.postDelayed(player, delay);
            }

            @Override
            public void onComplete() {
                playbackHandler.removeCallbacks(player);
            }
        });
        if (thread.getState() == Thread.State.NEW)
            thread.start();
        // getLooper waits until the just-started thread has created its looper, so the constructor
        // blocks briefly here.
        playbackHandler = new Handler(thread.getLooper());
    }

    public MediaAnimationDrawable(String path) {
        this(path, true);
    }

    public MediaAnimationDrawable(String path, boolean loop) {
        this(path, -1, loop);
    }

    @Override
    public int getIntrinsicHeight() {
        return player.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return player.getWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        // The base bitmap is drawn first, then the player renders its current frame into the
        // drawable's bounds on top.
        super.draw(canvas);
        player.draw(canvas, getBounds());
    }

    @Override
    public void start() {
        // Checking isRunning first keeps repeated start calls from posting a second
        // self-rescheduling runnable.
        if (!player.isRunning()) {
            player.start();
            playbackHandler.post(player);
        }
    }

    public boolean isValid() {
        // Valid only when the player holds a non-null, non-empty path.
        return !TextUtils.isEmpty(player.getPath());
    }

    public int getPosition() {
        return player.getPosition();
    }

    public void seek(int position) {
        player.seek(position);
    }

    public Bitmap getRenderingBitmap() {
        return player.getRenderingBitmap();
    }

    @Override
    protected void finalize() throws Throwable {
        recycle();
        if (thread.isAlive()) {
            // quitSafely lets messages that are already due run before the looper stops.
            thread.quitSafely();
        }
        super.finalize();
    }

    @Override
    public void stop() {
        player.stop();
        // Removing the pending post breaks the self-rescheduling loop even if a step was already
        // queued.
        playbackHandler.removeCallbacks(player);
    }

    @Override
    public boolean isRunning() {
        return player.isRunning();
    }

    public boolean isReady() {
        return player.isReady();
    }

    public void setReadyCallback(Callback callback) {
        readyCallback = callback;
    }

    public void recycle() {
        player.recycle();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
