package com.vk.attachpicker.stickers;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

/**
 * An animated sticker: a Lottie animation played in a loop, at the composition's own size. The
 * layer (and the video encoder's overlay) advance it by time through onFrame.
 */
public class LottieSticker extends Sticker2 {
    /** 25 frames a second for the overlay redraws. */
    private static final int FRAME_DURATION_MS = 40;
    private final LottieDrawable drawable = new LottieDrawable();
    private final LottieComposition composition;

    public LottieSticker(LottieComposition composition) {
        this.composition = composition;
        drawable.setComposition(composition);
        Rect bounds = composition.getBounds();
        drawable.setBounds(0, 0, bounds.width(), bounds.height());
    }

    @Override
    public void onFrame(long timeMs) {
        long duration = (long) composition.getDuration();
        if (duration > 0) {
            drawable.setProgress((timeMs % duration) / (float) duration);
        }
    }

    @Override
    public int getFrameDurationMs() {
        return FRAME_DURATION_MS;
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.setAlpha(getAlpha());
        drawable.draw(canvas);
    }

    @Override
    public float getTextWidth() {
        return composition.getBounds().width();
    }

    @Override
    public float getTextHeight() {
        return composition.getBounds().height();
    }
}
