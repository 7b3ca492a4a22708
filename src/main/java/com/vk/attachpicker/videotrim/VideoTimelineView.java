/*
 * Shows a video's trim strip and turns touches into moves of one of three positions: the left
 * handle, the right handle or the playback cursor. setVideoPath starts a background thread that
 * pulls evenly spaced frames with MediaMetadataRetriever and posts each to the main thread, where
 * it joins the frame list and triggers a redraw. destroy sets a volatile flag that both the thread
 * and the posted tasks check, then recycles what was collected. All positions are fractions 0..1
 * that xOf and fractionOf map to and from x between two handle-width margins, so drawing and
 * hit-testing share one scale. A touch picks its target on down, moves it on every event and
 * reports the moved value to the delegate.
 */
package com.vk.attachpicker.videotrim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.core.util.Screen;

import java.util.ArrayList;

/**
 * The trim strip under a video: frames of the video side by side, the left and right trim handles
 * (fractions of the length, 0..1) and the playback cursor. Dragging a handle or the cursor tells
 * the delegate (start, each move, end) with the moved value.
 */
public class VideoTimelineView extends View {

    public interface Delegate {
        void onSeekStart(float progress);

        void onDragging(float progress);

        void onSeekEnd(float progress);
    }

    /**
     * dragging holds one of these; it is NONE between gestures, so MOVE, UP and CANCEL are ignored
     * unless a DOWN came first.
     */
    private static final int NONE = 0, LEFT = 1, RIGHT = 2, CURSOR = 3;
    /**
     * Both the number of frames requested and the number of equal slots the strip is cut into. A
     * frame that comes back null is skipped, so later frames shift one slot left and the last slot
     * stays empty.
     */
    private static final int FRAMES = 8;

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int handleWidth = Screen.dp(12);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private String videoPath;
    private Delegate delegate;
    private int duration;
    private float leftProgress = 0f;
    private float rightProgress = 1f;
    private float progress = 0f;
    private int dragging = NONE;
    /**
     * volatile because the loader thread reads it while destroy writes it on another thread.
     */
    private volatile boolean destroyed;
    private Thread frameLoader;

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(0xFFFFFFFF);
        dimPaint.setColor(0x99000000);
        cursorPaint.setColor(0xFFFFFFFF);
        cursorPaint.setStrokeWidth(Screen.dp(2));
    }

    public void setVideoPath(String path) {
        videoPath = path;
        // Each call starts a new loader thread, and frameLoader refers only to the latest one.
        loadFrames();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setDuration(int durationMs) {
        duration = durationMs;
    }

    public int getDuration() {
        return duration;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamped to 0..1, the same range the handles use.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    /** Stops loading frames and frees them. */
    public void destroy() {
        // Set before the interrupt so both the loading loop and any frame tasks already posted see
        // it.
        destroyed = true;
        if (frameLoader != null) {
            frameLoader.interrupt();
        }
        // frames is only changed on the main thread through mainHandler, so destroy is expected to
        // run there too.
        for (Bitmap b : frames) {
            b.recycle();
        }
        frames.clear();
    }

    private void loadFrames() {
        if (videoPath == null) {
            return;
        }
        final String path = videoPath;
        frameLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration metadata is in milliseconds, while getFrameAtTime takes
                    // microseconds. For a 10,000 ms video frame i is asked for at 1,250,000·i µs,
                    // giving 0 to 8,750,000 µs. With no metadata the length is 0, and every frame
                    // is asked for at time 0.
                    long lengthUs = d == null ? 0 : Long.parseLong(d) * 1000L;
                    for (int i = 0; i < FRAMES && !destroyed; i++) {
                        final Bitmap frame = retriever.getFrameAtTime(lengthUs * i / FRAMES);
                        if (frame == null) {
                            continue;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The view may have been destroyed between decoding and this task
                                // running; the bitmap is then recycled instead of being added.
                                if (destroyed) {
                                    frame.recycle();
                                    return;
                                }
                                frames.add(frame);
                                invalidate();
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "VideoTimelineFrames");
        frameLoader.start();
    }

    private float stripWidth() {
        // The floor of 1 keeps fractionOf from dividing by zero before layout, or when the view is
        // narrower than two handles.
        return Math.max(1, getWidth() - 2 * handleWidth);
    }

    private float xOf(float fraction) {
        // Example: width 300, handleWidth 36 gives a strip of 228 px, so fraction 0.5 maps to x =
        // 36 + 114 = 150.
        return handleWidth + fraction * stripWidth();
    }

    private float fractionOf(float x) {
        // The inverse of xOf, clamped so touches on the margins give 0 or 1.
        return Math.max(0f, Math.min(1f, (x - handleWidth) / stripWidth()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        if (!frames.isEmpty()) {
            float frameWidth = stripWidth() / FRAMES;
            Rect dst = new Rect();
            for (int i = 0; i < frames.size(); i++) {
                int left = (int) (handleWidth + i * frameWidth);
                dst.set(left, 0, (int) (left + frameWidth), h);
                canvas.drawBitmap(frames.get(i), null, dst, null);
            }
        }
        float l = xOf(leftProgress);
        float r = xOf(rightProgress);
        // The parts outside the kept range are dimmed. The handles are drawn just outside it, left
        // of l and right of r, so they never cover kept frames.
        canvas.drawRect(handleWidth, 0, l, h, dimPaint);
        canvas.drawRect(r, 0, getWidth() - handleWidth, h, dimPaint);
        canvas.drawRect(l - handleWidth, 0, l, h, handlePaint);
        canvas.drawRect(r, 0, r + handleWidth, h, handlePaint);
        float c = xOf(progress);
        canvas.drawLine(c, 0, c, h, cursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float l = xOf(leftProgress);
                float r = xOf(rightProgress);
                // The left hit zone runs from l − 2·handleWidth to l + handleWidth: the handle box
                // plus a handle width of slack each side. The left handle is tested first, so it
                // wins when the handles meet. A touch outside both zones moves the cursor.
                if (x >= l - 2 * handleWidth && x <= l + handleWidth) {
                    dragging = LEFT;
                } else if (x >= r - handleWidth && x <= r + 2 * handleWidth) {
                    dragging = RIGHT;
                } else {
                    dragging = CURSOR;
                }
                // The down event also moves the target, so a single tap jumps the cursor or a
                // handle to the finger.
                move(x);
                if (delegate != null) delegate.onSeekStart(value());
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == NONE) return false;
                move(x);
                if (delegate != null) delegate.onDragging(value());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == NONE) return false;
                move(x);
                if (delegate != null) delegate.onSeekEnd(value());
                dragging = NONE;
                return true;
        }
        return false;
    }

    private void move(float x) {
        float f = fractionOf(x);
        if (dragging == LEFT) {
            // The handles cannot cross. Each is clamped to the other's value, so they can meet but
            // never swap.
            leftProgress = Math.min(f, rightProgress);
        } else if (dragging == RIGHT) {
            rightProgress = Math.max(f, leftProgress);
        } else if (dragging == CURSOR) {
            progress = f;
        }
        invalidate();
    }

    private float value() {
        // Reports whichever value the current drag moves; with NONE this is the cursor.
        return dragging == LEFT ? leftProgress : dragging == RIGHT ? rightProgress : progress;
    }
}
