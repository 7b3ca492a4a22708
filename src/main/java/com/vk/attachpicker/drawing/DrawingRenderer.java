package com.vk.attachpicker.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws a DrawingState into a bitmap, each stroke with its brush, scaled to the state's size.
 */
public class DrawingRenderer {
    private final Canvas canvas;
    private int width;
    private int height;
    private DrawingState state;

    public DrawingRenderer(Bitmap bitmap) {
        this.canvas = new Canvas(bitmap);
    }

    /** Renders onto any canvas of this size: setState, then draw(canvas). */
    public DrawingRenderer(int width, int height) {
        this.canvas = null;
        this.width = width;
        this.height = height;
    }

    public final void render(DrawingState state) {
        draw(canvas, state);
    }

    /** The strokes to draw, rendered at this renderer's size. */
    public final void setState(DrawingState state) {
        this.state = state;
        state.setSize(width, height);
    }

    public final void draw(Canvas canvas) {
        draw(canvas, state);
    }

    /** Draws the strokes of state onto canvas. */
    public static void draw(Canvas canvas, DrawingState state) {
        int save = canvas.save();
        canvas.scale(state.getScaleX(), state.getScaleY());
        for (DrawingState.Stroke stroke : state.getStrokes()) {
            DrawingState.drawPath(canvas, stroke.brush, stroke.path);
        }
        canvas.restoreToCount(save);
    }

    /** A transparent bitmap with a canvas on it. */
    public static class BitmapCanvas {
        public final Bitmap bitmap;
        public final Canvas canvas;
        public final int width;
        public final int height;

        public BitmapCanvas(int width, int height) {
            this.width = width;
            this.height = height;
            this.bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(bitmap);
        }
    }

    /** The overlay image of a story: the bitmap, and the canvas (transform) the stickers are drawn through. */
    public static class Output {
        public final Bitmap bitmap;
        public final Canvas transform;

        public Output(int width, int height) {
            this.bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            this.transform = new Canvas(bitmap);
        }
    }
}
