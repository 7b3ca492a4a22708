/*
 * Draws a row of bars in the colour and sizes the Builder read from resources, bottom-aligned in a
 * box of rectHeight centred on the bounds. Activation in the view's state drives the animation:
 * onStateChange records the start time and invalidates, draw computes each bar's height from the
 * elapsed time and schedules run() for the next frame, and run() invalidates so draw comes again.
 * The loop ends when activation goes, since draw then schedules nothing and onStateChange
 * unschedules the pending frame.
 */
package com.vk.music.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.util.AppResources;

/**
 * The "now playing" bars of a track row: rectCount bars, centred, that bounce while the view is
 * activated (playing) and stand still at their minimum height otherwise.
 */
public final class PlayingDrawable extends Drawable implements Runnable {

    /**
     * About 60 frames a second while playing.
     */
    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int rectCount;
    private final int rectWidth;
    private final int rectHeight;
    private final int rectMinHeight;
    private final int gap;
    private boolean playing;
    private long startTime;

    private PlayingDrawable(Builder b) {
        rectCount = b.rectCount;
        rectWidth = b.rectWidth;
        rectHeight = b.rectHeight;
        rectMinHeight = b.rectMinHeight;
        gap = b.gap;
        paint.setColor(b.color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // Width of all bars and the gaps between them: 3 bars of 4 px with 2 px gaps give 16 px;
        // max keeps a zero count from making the gap term negative.
        int total = rectCount * rectWidth + Math.max(0, rectCount - 1) * gap;
        // Centred horizontally: with centerX 20 and total 16 the first bar starts at x 12.
        float left = bounds.centerX() - total / 2f;
        // All bars share the bottom edge, half the full bar height below the centre.
        float bottom = bounds.centerY() + rectHeight / 2f;
        // Time since playback started, so every bar starts from its own fixed phase.
        long t = playing ? SystemClock.uptimeMillis() - startTime : 0;
        for (int i = 0; i < rectCount; i++) {
            float height = rectMinHeight;
            if (playing) {
                // Each bar follows its own phase of a 600 ms wave.
                double phase = (t / 600.0 + i * 0.37) * 2 * Math.PI;
                // 0.5 + 0.5 sin runs from 0 to 1, so heights range from rectMinHeight to
                // rectHeight; at t 0 bar 0 sits at sin 0, halfway, so minimum 4 and full 16 give
                // 10.
                height = rectMinHeight + (float) ((rectHeight - rectMinHeight) * (0.5 + 0.5 * Math.sin(phase)));
            }
            float x = left + i * (rectWidth + gap);
            canvas.drawRect(x, bottom - height, x + rectWidth, bottom, paint);
        }
        if (playing) {
            // Keeps the frame loop going only while playing.
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // Needed so the view passes its state changes to onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean activated = false;
        for (int s : state) {
            if (s == android.R.attr.state_activated) {
                activated = true;
                break;
            }
        }
        // Returning false when nothing changed avoids a needless redraw.
        if (activated == playing) return false;
        playing = activated;
        // Drops any frame already scheduled before restarting or stopping.
        unscheduleSelf(this);
        if (playing) startTime = SystemClock.uptimeMillis();
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        // Same width as draw lays out, so a view sized to the drawable fits the bars exactly.
        return rectCount * rectWidth + Math.max(0, rectCount - 1) * gap;
    }

    @Override
    public int getIntrinsicHeight() {
        return rectHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Bars cover only part of the bounds, so the drawable is never reported opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /** Reads the sizes and the colour from resources. */
    public static final class Builder {
        private final AppResources res;
        /**
         * Fields left unset stay 0; with rectCount 0 nothing is drawn.
         */
        int rectCount;
        int rectWidth;
        int rectHeight;
        int rectMinHeight;
        int gap;
        int color;

        public Builder(AppResources res) {
            this.res = res;
        }

        public Builder setRectCount(@IntegerRes int id) {
            rectCount = res.getInteger(id);
            return this;
        }

        public Builder setRectWidth(@DimenRes int id) {
            rectWidth = res.getDimensionPixelSize(id);
            return this;
        }

        public Builder setRectHeight(@DimenRes int id) {
            rectHeight = res.getDimensionPixelSize(id);
            return this;
        }

        public Builder setRectMinHeight(@DimenRes int id) {
            rectMinHeight = res.getDimensionPixelSize(id);
            return this;
        }

        public Builder setColor(@ColorRes int id) {
            color = res.getColor(id);
            return this;
        }

        public Builder setGap(@DimenRes int id) {
            gap = res.getDimensionPixelSize(id);
            return this;
        }

        public PlayingDrawable build() {
            return new PlayingDrawable(this);
        }
    }
}
