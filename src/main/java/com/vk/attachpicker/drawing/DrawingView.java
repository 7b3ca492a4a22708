package com.vk.attachpicker.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vk.attachpicker.drawing.brushes.Brush;
import com.vk.attachpicker.drawing.brushes.MarkerBrush;
import com.vk.attachpicker.drawing.brushes.NeonBrush;
import com.vk.attachpicker.drawing.brushes.PenBrush;

import java.util.ArrayList;

/**
 * The editor's drawing layer: a finger draws strokes with the chosen brush (1 pen, 2 marker,
 * 3 neon), colour and width. Strokes can be undone one by one, cleared, or reverted to where they
 * were when drawing was last activated.
 */
public class DrawingView extends View {

    public interface MotionEventListener {
        void onMotionStart();

        void onMotionEnd();
    }

    private final DrawingState state = new DrawingState();
    private Brush brush = new PenBrush();
    private int brushType = 1;
    private int color = BrushColors.COLORS[0];
    private float widthMultiplier = 1f;
    private boolean touchEnabled = true;
    /** Touches are kept on the canvas: a finger that leaves the view draws along its edge. */
    private boolean fixTouchPosition = true;
    private ArrayList<DrawingState.Stroke> activatedStrokes = new ArrayList<>();
    private Path currentPath;
    private float lastX;
    private float lastY;
    private MotionEventListener motionEventListener;

    public DrawingView(Context context) {
        super(context);
        brush.setColor(color);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brush.setColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        state.setSourceSize(w, h);
    }

    public final void setOnMotionEventListener(MotionEventListener listener) {
        this.motionEventListener = listener;
    }

    public final void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** false: strokes follow the finger beyond the view's edges too (the graffiti screen crops to what was drawn). */
    public final void setFixTouchPosition(boolean fix) {
        this.fixTouchPosition = fix;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
        brush.setColor(color);
    }

    public final int getBrushType() {
        return brushType;
    }

    public final void setBrushType(int type) {
        brushType = type;
        brush = type == 2 ? new MarkerBrush() : type == 3 ? new NeonBrush() : new PenBrush();
        brush.setColor(color);
        brush.setSize(widthMultiplier);
    }

    public final float getWidthMultiplier() {
        return widthMultiplier;
    }

    public final void setWidthMultiplier(float multiplier) {
        widthMultiplier = multiplier;
        brush.setSize(multiplier);
    }

    /** Drawing starts: revert() goes back to the strokes there are now. */
    public final void activate() {
        activatedStrokes = new ArrayList<>(state.getStrokes());
    }

    /** Puts back the strokes there were at activate(): drops those drawn since, restores those undone or cleared. */
    public final void revert() {
        state.clear();
        for (DrawingState.Stroke stroke : activatedStrokes) {
            state.add(stroke);
        }
        invalidate();
    }

    public final void undo() {
        state.removeLast();
        invalidate();
    }

    public final void clear() {
        state.clear();
        invalidate();
    }

    /** After a crop: every stroke is mapped through matrix, then backMatrix (the strokes kept by activate() too). */
    public final void transform(Matrix matrix, Matrix backMatrix) {
        Matrix m = new Matrix(matrix);
        m.postConcat(backMatrix);
        ArrayList<DrawingState.Stroke> strokes = new ArrayList<>(state.getStrokes());
        state.clear();
        for (DrawingState.Stroke stroke : strokes) {
            state.add(transformed(stroke, m));
        }
        for (int i = 0; i < activatedStrokes.size(); i++) {
            activatedStrokes.set(i, transformed(activatedStrokes.get(i), m));
        }
        invalidate();
    }

    private static DrawingState.Stroke transformed(DrawingState.Stroke stroke, Matrix m) {
        Path path = new Path(stroke.path);
        path.transform(m);
        return new DrawingState.Stroke(path, stroke.brush);
    }

    /** The strokes now lie on a canvas of this size (the crop's rect on screen). */
    public final void resize(int width, int height) {
        state.setSourceSize(width, height);
        invalidate();
    }

    public final int getHistorySize() {
        return state.size();
    }

    public final boolean isEmpty() {
        return state.isEmpty();
    }

    /** The strokes as they are now, to render at another size. */
    public final DrawingState getDrawingStateCopy() {
        return new DrawingState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        if (fixTouchPosition) {
            x = Math.max(0, Math.min(x, getWidth()));
            y = Math.max(0, Math.min(y, getHeight()));
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                currentPath.lineTo(x, y);
                lastX = x;
                lastY = y;
                if (motionEventListener != null) {
                    motionEventListener.onMotionStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                    state.add(new DrawingState.Stroke(currentPath, brush.copy()));
                    currentPath = null;
                }
                if (motionEventListener != null) {
                    motionEventListener.onMotionEnd();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                if (motionEventListener != null) {
                    motionEventListener.onMotionEnd();
                }
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawingState.Stroke stroke : state.getStrokes()) {
            DrawingState.drawPath(canvas, stroke.brush, stroke.path);
        }
        if (currentPath != null) {
            DrawingState.drawPath(canvas, brush, currentPath);
        }
    }
}
