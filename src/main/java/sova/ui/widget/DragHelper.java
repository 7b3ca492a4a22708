package sova.ui.widget;

import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drags a child of a layout up and down with the finger and lets it settle where the callback sends it
 * on release (a vertical ViewDragHelper): the child keeps its horizontal position.
 */
public final class DragHelper {

    /** What may be dragged, how far, and what happens as it moves and when it is let go. */
    public abstract static class Callback {
        public abstract boolean tryCaptureView(View child, int pointerId);

        /** The top the dragged child may take for the wanted one. */
        public int clampViewPositionVertical(View child, int top) {
            return top;
        }

        public void onViewPositionChanged(View changedView, int top, int dy) {
        }

        /** Let go with the vertical speed yvel (px/s); may call smoothSlideTo. */
        public void onViewReleased(View releasedChild, float yvel) {
        }

        /** How far a child may be dragged; 0 keeps it from being dragged. */
        public int getViewDragRange() {
            return 0;
        }

        /** The left a dragged child keeps. */
        public int getViewHorizontalPosition(View child) {
            return child.getLeft();
        }
    }

    private final ViewDragHelper helper;
    private int edgeSize;

    public static DragHelper create(ViewGroup parent, float sensitivity, Callback callback) {
        return new DragHelper(parent, sensitivity, callback);
    }

    private DragHelper(ViewGroup parent, float sensitivity, final Callback callback) {
        helper = ViewDragHelper.create(parent, sensitivity, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return callback.tryCaptureView(child, pointerId);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return callback.clampViewPositionVertical(child, top);
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return callback.getViewHorizontalPosition(child);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                callback.onViewPositionChanged(changedView, top, dy);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                callback.onViewReleased(releasedChild, yvel);
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return callback.getViewDragRange();
            }
        });
    }

    /** The size of the edges a drag may start from (kept for the layout; the vertical drag starts anywhere on the child). */
    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    public int getEdgeSize() {
        return edgeSize;
    }

    /** From onViewReleased: moves the released child to (left, top), animated by continueSettling. */
    public void smoothSlideTo(int left, int top) {
        helper.settleCapturedViewAt(left, top);
    }

    /** Moves a settling child on; true while it still moves. */
    public boolean continueSettling(boolean deferCallbacks) {
        return helper.continueSettling(deferCallbacks);
    }

    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        return helper.shouldInterceptTouchEvent(ev);
    }

    public void processTouchEvent(MotionEvent ev) {
        helper.processTouchEvent(ev);
    }
}
