/*
 * Draws a thin track with a handle at the right edge of the view. A scroll listener on the
 * attached list moves the handle to match the list's scroll offset. A drag that starts near the
 * right edge does the reverse: it turns the finger's height into a progress from 0 to 1, asks the
 * EmojiHeaderPolicy for a position and jumps the list there. The dragging flag stops scroll events
 * from moving the handle during a drag. Touches are ignored until attachRecyclerView has been
 * called.
 */
package com.vk.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical scroll bar beside a RecyclerView: the handle follows the list, and dragging it jumps
 * the list to the position the adapter's EmojiHeaderPolicy gives for that point.
 */
public class FastScroller extends View {

    /**
     * Lets topOffset be set by name or animated; every set redraws the view.
     * EmojiKeyboardView.setTopOffset uses it.
     */
    public static final Property<FastScroller, Integer> TOP_OFFSET = new Property<FastScroller, Integer>(Integer.class, "topOffset") {
        @Override
        public Integer get(FastScroller object) {
            return object.topOffset;
        }

        @Override
        public void set(FastScroller object, Integer value) {
            object.topOffset = value;
            object.invalidate();
        }
    };

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Scales sizes given in dp: a 3 dp track width, a 40 dp handle and a 32 dp touch strip.
     */
    private final float density;
    private RecyclerView recyclerView;
    private EmojiHeaderPolicy policy;
    private int topOffset;
    /**
     * From 0 (top) to 1 (bottom); it sets where the handle is drawn.
     */
    private float progress;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (!dragging) {
                // Example: a scroll range of 2000 with an extent of 500 leaves 1500 to scroll, so
                // an offset of 750 gives a progress of 0.5. A list that fits on screen gives a
                // range of 0 or less, so the progress stays 0.
                final int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                progress = range <= 0 ? 0 : (float) rv.computeVerticalScrollOffset() / range;
                invalidate();
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x20000000);
        handlePaint.setColor(0xff808080);
    }

    public void attachRecyclerView(RecyclerView recyclerView, EmojiHeaderPolicy policy) {
        // Detaches from the previous list so that only one list moves the handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        this.policy = policy;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    public void setHandleColor(int color) {
        handlePaint.setColor(color);
        invalidate();
    }

    private float trackTop() {
        return getPaddingTop() + topOffset;
    }

    private float trackHeight() {
        return getHeight() - getPaddingBottom() - trackTop();
    }

    private float handleHeight() {
        return 40 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = 3 * density;
        final float x = getWidth() - getPaddingRight() - width;
        final float top = trackTop();
        final float height = trackHeight();
        // Nothing is drawn when padding and topOffset leave no room for the track.
        if (height <= 0) {
            return;
        }
        rect.set(x, top, x + width, top + height);
        canvas.drawRoundRect(rect, width / 2, width / 2, trackPaint);
        // The handle travels the track height minus its own height, so at progress 1 its bottom
        // meets the track's end. Example: height 500 and a 120 px handle (density 3) at progress
        // 0.5 put its top at top + 190.
        final float handleTop = top + (height - handleHeight()) * progress;
        rect.set(x, handleTop, x + width, handleTop + handleHeight());
        canvas.drawRoundRect(rect, width / 2, width / 2, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || policy == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the handle's side of the view start a drag.
                if (event.getX() < getWidth() - 32 * density) {
                    return false;
                }
                dragging = true;
                // Stops the parents from taking over the gesture while the handle is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    final float height = trackHeight() - handleHeight();
                    // Centres the handle on the finger and clamps the result to 0..1. Example:
                    // trackTop 0, trackHeight 600 and a 120 handle give 480; a finger at y 300
                    // gives (300 − 60) / 480 = 0.5. Because DOWN falls through to here, the list
                    // jumps on the first touch.
                    progress = height <= 0 ? 0 : Math.max(0, Math.min(1, (event.getY() - trackTop() - handleHeight() / 2) / height));
                    final int position = policy.getPositionForScroll(progress);
                    // Negative positions are skipped, and only a LinearLayoutManager (a
                    // GridLayoutManager is one) is moved; offset 0 puts the item at the top.
                    if (position >= 0 && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                    invalidate();
                }
                // A move without a drag started first is not consumed.
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag, so scroll events drive the handle again.
                dragging = false;
                return true;
        }
        return false;
    }
}
