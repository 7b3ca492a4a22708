/*
 * Plays a GIF as a Movie by moving a millisecond position forward by the wall-clock time between
 * calls to run(), then drawing the frame at that position into one ARGB bitmap that draw() copies
 * to a canvas. run() returns at once until start() is called, so the caller starts the player
 * before it first runs it. The Movie and the bitmap are guarded by the object's lock, because
 * run() works on the playback thread while draw() and recycle() may be called from other threads.
 */
package com.vk.medianative;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Plays an animation file (GIF) frame by frame: each run() on the playback thread renders the frame
 * at the current position into the rendering bitmap and asks the listener to redraw and to run it
 * again after the frame delay. The first run decodes the file.
 */
public class MediaAnimationPlayer implements Runnable {

    public interface Listener {
        void onPrepared();

        void onRedraw();

        void onDraw(long delay);

        void onComplete();
    }

    private static final long FRAME_DELAY = 40;

    private final String path;
    private final boolean loop;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Listener listener;
    private Movie movie;
    private Bitmap renderingBitmap;
    /**
     * These are volatile because isRunning() and getPosition() read them without the lock.
     */
    private volatile boolean running;
    /**
     * This is the playback position in ms inside the movie's duration, and only run() moves it.
     */
    private volatile int position;
    /**
     * A value of 0 means no frame has been drawn since start(), so the next run() draws without
     * moving the position.
     */
    private long lastFrameTime;

    /** bufferMode: how many frames are decoded ahead (-1: the player's choice); one is enough here. */
    public MediaAnimationPlayer(String path, int bufferMode, boolean loop) {
        this.path = path;
        this.loop = loop;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    public synchronized boolean isReady() {
        return movie != null;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        // Clearing the last frame time keeps the time spent stopped from being added to the
        // position on the next run().
        lastFrameTime = 0;
    }

    public void stop() {
        running = false;
    }

    public int getPosition() {
        return position;
    }

    public void seek(int position) {
        // The new position takes effect on the next run(), and a value past the end is wrapped or
        // clamped there.
        this.position = position;
    }

    public synchronized int getWidth() {
        return movie != null ? movie.width() : 0;
    }

    public synchronized int getHeight() {
        return movie != null ? movie.height() : 0;
    }

    public synchronized Bitmap getRenderingBitmap() {
        return renderingBitmap;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        synchronized (this) {
            if (movie == null) {
                movie = path != null ? Movie.decodeFile(path) : null;
                // If decoding fails or the size is empty, the player stops and stays not ready,
                // and isReady() remains false.
                if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                    movie = null;
                    running = false;
                    return;
                }
                // The bitmap is made once at the movie's size and is reused for every frame.
                renderingBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                if (listener != null) {
                    listener.onPrepared();
                }
            }
            long now = System.currentTimeMillis();
            if (lastFrameTime != 0) {
                // For example, with the last frame at 1000 and now at 1040, a position of 0
                // becomes 40.
                position += (int) (now - lastFrameTime);
            }
            lastFrameTime = now;
            int duration = movie.duration();
            boolean complete = false;
            // With a duration of 2000 and a position of 2050, looping wraps it to 50, and
            // otherwise it clamps to 2000 and marks the run complete.
            if (duration > 0 && position >= duration) {
                if (loop) {
                    position %= duration;
                } else {
                    position = duration;
                    complete = true;
                }
            }
            // A duration of 0 draws time 0 once, and the check below then ends playback after that
            // single frame.
            movie.setTime(duration > 0 ? position : 0);
            // The bitmap is cleared first so the transparent pixels of a frame do not keep the
            // previous frame's content.
            renderingBitmap.eraseColor(0);
            movie.draw(new Canvas(renderingBitmap), 0, 0);
            if (listener != null) {
                listener.onRedraw();
                if (complete || duration <= 0) {
                    // running is cleared before onComplete() so the listener already sees the
                    // player as stopped.
                    running = false;
                    listener.onComplete();
                } else {
                    listener.onDraw(FRAME_DELAY);
                }
            }
        }
    }

    /** Draws the current frame scaled into bounds. */
    public synchronized void draw(Canvas canvas, Rect bounds) {
        if (renderingBitmap != null && !renderingBitmap.isRecycled()) {
            canvas.drawBitmap(renderingBitmap, null, bounds, paint);
        }
    }

    public synchronized void recycle() {
        running = false;
        // Once the movie is dropped, isReady() and the size getters report nothing, and a later
        // run() after start() decodes the file again.
        movie = null;
        if (renderingBitmap != null) {
            renderingBitmap.recycle();
            renderingBitmap = null;
        }
    }
}
