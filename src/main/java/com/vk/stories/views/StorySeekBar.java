/*
 * A vertical slider drawn as a thin track with a round thumb. Each touch sets the value from the
 * finger's height. setProgress clamps the value, pushes it to subscribers and redraws. onDraw
 * places the thumb from that same stored value, so the drawing and observers always agree.
 */
package com.vk.stories.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.core.util.Screen;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The text editor's vertical size slider: progress 0 (bottom) .. 1 (top), dragged with a finger;
 * observeProgress() hands on every change.
 */
public class StorySeekBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A BehaviorSubject replays its latest value to each new subscriber, but it holds nothing
     * until the first setProgress, even though getProgress already returns 0.
     */
    private final BehaviorSubject<Float> progressSubject = BehaviorSubject.create();
    private float progress;

    public StorySeekBar(Context context) {
        this(context, null);
    }

    public StorySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(0x80FFFFFF);
        track.setStrokeWidth(Screen.dp(2));
        thumb.setColor(0xFFFFFFFF);
    }

    public final Observable<Float> observeProgress() {
        return progressSubject;
    }

    public final float getProgress() {
        return progress;
    }

    public final void setProgress(float progress) {
        // Clamping keeps finger positions past either end inside the range, e.g. a touch above the
        // top computes more than 1 and stores 1.
        this.progress = Math.max(0f, Math.min(1f, progress));
        progressSubject.onNext(this.progress);
        invalidate();
    }

    /**
     * Both ends are inset by 8dp, the thumb's radius, so the thumb is never cut off at the
     * extremes.
     */
    private float top() {
        return getPaddingTop() + Screen.dp(8);
    }

    private float bottom() {
        return getHeight() - getPaddingBottom() - Screen.dp(8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action (down, move, up) sets progress, and returning true keeps the whole gesture
        // here. For example, with height 216 and no padding, top is 8 and bottom is 208, so y 108
        // gives (208 - 108) / 200 = 0.5. Before layout h is not positive and the touch is ignored.
        float h = bottom() - top();
        if (h > 0) {
            setProgress((bottom() - event.getY()) / h);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        canvas.drawLine(cx, top(), cx, bottom(), track);
        canvas.drawCircle(cx, bottom() - (bottom() - top()) * progress, Screen.dp(8), thumb);
    }
}
