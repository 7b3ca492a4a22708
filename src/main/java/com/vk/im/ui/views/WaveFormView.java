/*
 * Draws a voice message as a fixed row of bars whose heights are scaled from the stored waveform
 * samples. The bars that lie within the progress are drawn in the played colour. setProgress and
 * touch drags both go through updateProgress, which clamps the value, redraws and tells the
 * listener whether the user caused the change. Indeterminate mode draws every bar in the rest
 * colour, and setProgress turns it off again.
 */
package com.vk.im.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bars of a voice message. The played share is drawn in the accent colour; dragging over the
 * bars seeks while the view is enabled.
 */
public class WaveFormView extends View {

    public interface WaveFormChangeListener {
        void onWaveFormChanged(WaveFormView view, float progress, boolean fromUser);
    }

    /**
     * The bar count is fixed whatever the sample count; samples are picked or skipped to fit.
     */
    private static final int BAR_COUNT = 40;

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null: a null array passed to setWaveForm is stored as empty.
     */
    private byte[] waveForm = new byte[0];
    private float progress = 0f;
    private boolean indeterminate = false;
    @Nullable
    private WaveFormChangeListener listener;

    public WaveFormView(Context context) {
        this(context, null);
    }

    public WaveFormView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Fixed colours, not taken from the theme or attrs.
        playedPaint.setColor(Color.rgb(0x51, 0x81, 0xb8));
        restPaint.setColor(Color.rgb(0xc5, 0xd0, 0xdb));
    }

    public void setOnWaveFormChangeListener(@Nullable WaveFormChangeListener listener) {
        this.listener = listener;
    }

    public void setWaveForm(@Nullable byte[] waveForm) {
        this.waveForm = waveForm != null ? waveForm : new byte[0];
        invalidate();
    }

    /**
     * A progress from code clears indeterminate and reaches the listener with fromUser false.
     */
    public void setProgress(float progress) {
        indeterminate = false;
        updateProgress(progress, false);
    }

    public float getProgress() {
        return progress;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    private void updateProgress(float value, boolean fromUser) {
        // Clamped to 0..1, so a touch left of or past the view gives 0 or 1.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
        if (listener != null) {
            listener.onWaveFormChanged(this, progress, fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Width 0 would divide by zero below, so such touches are not handled.
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // While dragging, the parent may not steal the gesture; on up, it may again.
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            // Progress is the touch x as a share of the full width, e.g. x 150 on a 300-px view
            // gives 0.5.
            updateProgress(event.getX() / getWidth(), true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Each bar takes 60% of its step, leaving a gap. At width 400, step is 10 and bars are 6
        // wide.
        float step = width / (float) BAR_COUNT;
        float barWidth = step * 0.6f;
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = levelAt(i);
            // At least 2 px tall, so silent or empty samples still draw a bar.
            float barHeight = Math.max(2f, level * height);
            float left = getPaddingLeft() + i * step;
            // A bar counts as played when its centre lies within progress. At 0.5, bars 0 to 19
            // qualify, since (19 + 0.5) / 40 = 0.4875, and bar 20 does not.
            boolean played = !indeterminate && (i + 0.5f) / BAR_COUNT <= progress;
            canvas.drawRect(left, bottom - barHeight, left + barWidth, bottom, played ? playedPaint : restPaint);
        }
    }

    /** The bar height at [index] as a share of the view height, from the stored samples. */
    private float levelAt(int index) {
        if (waveForm.length == 0) {
            // With no samples, every bar is a tenth of the height.
            return 0.1f;
        }
        // Starting at 1 keeps the division safe and makes all-zero samples give level 0.
        int max = 1;
        for (byte b : waveForm) {
            max = Math.max(max, b & 0xff);
        }
        // Bytes are read as unsigned 0 to 255. With 100 samples, bar 39 reads sample 39 × 100 / 40
        // = 97; the min keeps the index inside the array.
        int sample = waveForm[Math.min(waveForm.length - 1, index * waveForm.length / BAR_COUNT)] & 0xff;
        return sample / (float) max;
    }
}
