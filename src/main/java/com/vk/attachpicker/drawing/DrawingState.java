package com.vk.attachpicker.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;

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

    /**
     * Draws a path with a brush: a stroke brush strokes it, a stamp brush (getOffset() > 0: the marker, whose drawPath
     * draws nothing) is stamped along it every getOffset() px.
     */
    public static void drawPath(Canvas canvas, Brush brush, Path path) {
        float step = brush.getOffset();
        if (step <= 0) {
            brush.drawPath(canvas, path);
            return;
        }
        PathMeasure measure = new PathMeasure(path, false);
        float[] pos = new float[2];
        do {
            for (float d = 0; d <= measure.getLength(); d += step) {
                measure.getPosTan(d, pos, null);
                brush.drawAt(canvas, pos[0], pos[1]);
            }
        } while (measure.nextContour());
    }

    /** All the strokes as one path (what was drawn, e.g. for its bounds). */
    public final Path getPath() {
        Path all = new Path();
        for (Stroke stroke : strokes) {
            all.addPath(stroke.path);
        }
        return all;
    }

    /** The width in px of the widest stroke. */
    public final float getBrushWidth() {
        float width = 0;
        for (Stroke stroke : strokes) {
            width = Math.max(width, stroke.brush.getWidth());
        }
        return width;
    }

    /** Moves every stroke (the strokes are replaced, so a state this one was copied from keeps its own). */
    public final void translate(float dx, float dy) {
        Matrix m = new Matrix();
        m.setTranslate(dx, dy);
        transform(m, 1f);
    }

    /** Scales every stroke, and its brush width, by s around (px, py). */
    public final void scale(float s, float px, float py) {
        Matrix m = new Matrix();
        m.setScale(s, s, px, py);
        transform(m, s);
    }

    private void transform(Matrix m, float brushScale) {
        for (int i = 0; i < strokes.size(); i++) {
            Stroke stroke = strokes.get(i);
            Path path = new Path(stroke.path);
            path.transform(m);
            Brush brush = stroke.brush.copy();
            brush.setSize(brush.getSize() * brushScale);
            strokes.set(i, new Stroke(path, brush));
        }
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
