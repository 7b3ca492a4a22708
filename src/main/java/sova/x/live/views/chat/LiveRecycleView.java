/*
 * Defines a RecyclerView whose fading-edge strengths come from stored fields rather than from how
 * far the list can scroll. setTopEdgeStrength sets the top value and zeroes the other three. The
 * fields start at 0, so no edge fades until it is called.
 */
package sova.x.live.views.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LiveRecycleView extends RecyclerView {

    private int topEdgeStrength;
    private int rightEdgeStrength;
    private int bottomEdgeStrength;
    private int leftEdgeStrength;

    public LiveRecycleView(Context context) {
        this(context, null);
    }

    public LiveRecycleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveRecycleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // The stored int is returned unchanged. View clamps fade strength to 0..1, so the 80 dp
        // pixel value LiveChatView passes keeps the top edge at full fade at all times.
        return topEdgeStrength;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return bottomEdgeStrength;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return rightEdgeStrength;
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return leftEdgeStrength;
    }

    // Only the top edge is kept; the other arguments are ignored and their edges reset to 0.
    public final void setTopEdgeStrength(int i, int i2, int i3, int i4) {
        topEdgeStrength = i;
        rightEdgeStrength = 0;
        bottomEdgeStrength = 0;
        leftEdgeStrength = 0;
    }

}
