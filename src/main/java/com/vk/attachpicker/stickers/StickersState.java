package com.vk.attachpicker.stickers;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The stickers of the sticker layer at one moment, in drawing order, with the size of the layer
 * they were placed on. Drawn at another size (the story's overlay) they scale with it.
 */
public class StickersState {
    private final ArrayList<Sticker2> stickers;
    private final int sourceWidth;
    private final int sourceHeight;
    private int width;
    private int height;

    public StickersState(List<Sticker2> stickers, int width, int height) {
        this.stickers = new ArrayList<>(stickers);
        this.sourceWidth = width;
        this.sourceHeight = height;
        this.width = width;
        this.height = height;
    }

    public final List<Sticker2> getStickers() {
        return stickers;
    }

    public final boolean isEmpty() {
        return stickers.isEmpty();
    }

    /** The size the stickers are drawn at. */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setCanvasSize(int width, int height) {
        setSize(width, height);
    }

    /** Draws every sticker, scaled from the layer's size to the set size. */
    public final void draw(Canvas canvas) {
        int save = canvas.save();
        if (sourceWidth > 0 && sourceHeight > 0) {
            canvas.scale(width / (float) sourceWidth, height / (float) sourceHeight);
        }
        long now = System.currentTimeMillis();
        for (Sticker2 sticker : stickers) {
            sticker.onFrame(now);
            sticker.drawOn(canvas);
        }
        canvas.restoreToCount(save);
    }

    /** Draws the stickers onto the canvas of an output image (DrawingRenderer.Output.transform). */
    public final void applyTransform(Canvas canvas) {
        draw(canvas);
    }

    /** The longest frame time of the animated stickers here; 0 when all are still. */
    public final int getAnimationFrameDurationMs() {
        int ms = 0;
        for (Sticker2 sticker : stickers) {
            ms = Math.max(ms, sticker.getFrameDurationMs());
        }
        return ms;
    }
}
