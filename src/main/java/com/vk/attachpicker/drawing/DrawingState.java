package com.vk.attachpicker.drawing;

import android.graphics.Path;

import com.vk.attachpicker.drawing.brushes.Brush;

import java.util.ArrayList;

/**
 * The strokes of a drawing in drawing order, each a path with the brush it was drawn with, and the
 * size of the canvas they were drawn on. Rendered at another size (setSize) they scale with it.
 */
public class DrawingState {
    /** The brush widths the width picker offers, as multipliers of a brush's own width. */
    public static final float[] WIDTH_MULTIPLIERS = {0.5f, 0.75f, 1f, 1.5f, 2f};
    /** The same widths as the width picker's dots show them. */
    public static final float[] WIDTHS = WIDTH_MULTIPLIERS;

    /** One stroke: the path and a copy of the brush as it was then. */
    public static final class Stroke {
        public final Path path;
        public final Brush brush;

        public Stroke(Path path, Brush brush) {
            this.path = path;
            this.brush = brush;
        }
    }

    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private int sourceWidth;
    private int sourceHeight;
    private int width;
    private int height;

    public DrawingState() {
    }

    public DrawingState(DrawingState other) {
        strokes.addAll(other.strokes);
        sourceWidth = other.sourceWidth;
        sourceHeight = other.sourceHeight;
        width = other.width;
        height = other.height;
    }

    /** The index of the multiplier in WIDTH_MULTIPLIERS; the default (1) when it is none of them. */
    public static int indexOfWidth(float multiplier) {
        for (int i = 0; i < WIDTH_MULTIPLIERS.length; i++) {
            if (WIDTH_MULTIPLIERS[i] == multiplier) {
                return i;
            }
        }
        return 2;
    }

    /** The size of the canvas the strokes are drawn on (the drawing view's). */
    final void setSourceSize(int width, int height) {
        this.sourceWidth = width;
        this.sourceHeight = height;
        this.width = width;
        this.height = height;
    }

    /** The size the strokes are rendered at. */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    final void add(Stroke stroke) {
        strokes.add(stroke);
    }

    final void removeLast() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
        }
    }

    final void clear() {
        strokes.clear();
    }

    public final ArrayList<Stroke> getStrokes() {
        return strokes;
    }

    public final int size() {
        return strokes.size();
    }

    public final boolean isEmpty() {
        return strokes.isEmpty();
    }

    final float getScaleX() {
        return sourceWidth > 0 ? width / (float) sourceWidth : 1f;
    }

    final float getScaleY() {
        return sourceHeight > 0 ? height / (float) sourceHeight : 1f;
    }
}
