/*
 * Extends RecyclerView with tap handling driven by the holders. An item touch listener sees each
 * touch before the children and feeds it to a GestureDetector, which turns taps and long presses
 * into calls on the holder under the finger. The same listener tracks the pressed child so that
 * draw can paint a selector behind or over it. An adapter observer shows the optional empty view
 * exactly while the adapter is missing or has no items, hiding the list meanwhile. A scroll
 * listener forwards drag start, stop and end-of-list events to the Listener.
 */
package me.brasavel.appkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A RecyclerView whose holders handle taps and long presses themselves ({@link Clickable}, {@link DisableableClickable}, {@link LongClickable}),
 * with a selector drawn over the pressed item, an empty view shown while the adapter has no items, and a
 * {@link Listener} told when scrolling starts, stops and reaches the end of the list.
 */
public class UsableRecyclerView extends RecyclerView {

    /** A holder that reacts to a tap on its item. */
    public interface Clickable {
        void onClick();
    }

    /** A holder that reacts to a tap only while isEnabled() is true. */
    public interface DisableableClickable extends Clickable {
        boolean isEnabled();
    }

    /** A holder that reacts to a long press; onLongClick() tells whether it was handled. */
    public interface LongClickable {
        boolean onLongClick();
    }

    /** Scroll events: onScrolledToLastItem when the end of the list shows, onScrollStarted when the user starts to drag, onScrollStopped when scrolling stops. */
    public interface Listener {
        void onScrolledToLastItem();

        void onScrollStarted();

        void onScrollStopped();
    }

    /** Gives the bounds that the selector covers for an item view. */
    public interface SelectorBoundsProvider {
        void getSelectorBounds(View view, Rect outRect);
    }

    /**
     * The holder type that getChildHolder and findHolderForAdapterPosition return; holders of
     * other classes give null there.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** An adapter whose items may show images: getImageCountForItem(position) of them, the image-th at URL getImageURL(position, image). */
    public static abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        /**
         * Defaults for adapters without images or grid spans; MergeRecyclerAdapter forwards these
         * calls to its child adapters.
         */
        public int getImageCountForItem(int position) {
            return 0;
        }

        public String getImageURL(int position, int image) {
            return null;
        }

        /** How many grid columns the item spans. */
        public int getSpanSize(int position) {
            return 1;
        }
    }

    private Listener listener;
    private View emptyView;
    private Drawable selector;
    private boolean drawSelectorOnTop;
    private SelectorBoundsProvider selectorBoundsProvider;
    /**
     * The child that ACTION_DOWN landed on if its holder takes taps and is enabled, else null; the
     * selector is drawn only for this view.
     */
    private View pressedView;
    /**
     * Reused on each draw to hold the selector bounds.
     */
    private final Rect selectorBounds = new Rect();
    private final GestureDetector gestureDetector;

    /**
     * Only notices that can change the item count are watched; range changes and moves keep the
     * count, so the empty state cannot change with them.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public UsableRecyclerView(Context context) {
        this(context, null);
    }

    public UsableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UsableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fed by the item touch listener below, which sees the events before the child views
        // handle them.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = child == null ? null : getChildViewHolder(child);
                // A Clickable holder takes the tap unless it is a DisableableClickable whose
                // isEnabled() is false; updatePressed uses the same rule to pick the pressed view.
                if (holder instanceof Clickable && (!(holder instanceof DisableableClickable) || ((DisableableClickable) holder).isEnabled())) {
                    child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    ((Clickable) holder).onClick();
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = child == null ? null : getChildViewHolder(child);
                // Haptic feedback follows only when the holder reports the long press as handled.
                if (holder instanceof LongClickable && ((LongClickable) holder).onLongClick()) {
                    performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                }
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                updatePressed(e);
                gestureDetector.onTouchEvent(e);
                // Returning false only observes the stream, so the children and scrolling still
                // get every event.
                return false;
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (listener == null) {
                    return;
                }
                // SCROLL_STATE_SETTLING, the fling after a drag, reports nothing; onScrollStopped
                // comes once the list is idle.
                if (newState == SCROLL_STATE_DRAGGING) {
                    listener.onScrollStarted();
                } else if (newState == SCROLL_STATE_IDLE) {
                    listener.onScrollStopped();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires on every scroll callback while the list cannot scroll further down, so a
                // listener may get it several times at the end; an empty adapter never triggers
                // it.
                if (listener != null && getAdapter() != null && getAdapter().getItemCount() > 0
                        && !canScrollVertically(1)) {
                    listener.onScrolledToLastItem();
                }
            }
        });
    }

    /**
     * Keeps pressedView in step with the gesture and invalidates so that draw repaints or removes
     * the selector.
     */
    private void updatePressed(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View child = findChildViewUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = child == null ? null : getChildViewHolder(child);
                pressedView = holder instanceof Clickable && (!(holder instanceof DisableableClickable) || ((DisableableClickable) holder).isEnabled()) ? child : null;
                break;
            // Small moves before a drag keep the highlight; it is cleared once the list leaves the
            // idle state, that is, once scrolling has begun.
            case MotionEvent.ACTION_MOVE:
                if (getScrollState() != SCROLL_STATE_IDLE) {
                    pressedView = null;
                }
                break;
            // Up, cancel and any other action end the press.
            default:
                pressedView = null;
        }
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The empty observer moves from the old adapter to the new one, so it never watches an
        // adapter that is no longer shown.
        RecyclerView.Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        // A missing adapter counts as empty, and the list and the empty view are always set to
        // opposite visibilities.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }

    public void setSelector(int drawableRes) {
        setSelector(ContextCompat.getDrawable(getContext(), drawableRes));
    }

    public void setSelector(Drawable selector) {
        this.selector = selector;
        invalidate();
    }

    public Drawable getSelector() {
        return selector;
    }

    public void setDrawSelectorOnTop(boolean onTop) {
        drawSelectorOnTop = onTop;
    }

    public void setSelectorBoundsProvider(SelectorBoundsProvider provider) {
        selectorBoundsProvider = provider;
    }

    /** The holder of a child view. */
    public ViewHolder getChildHolder(View child) {
        RecyclerView.ViewHolder holder = getChildViewHolder(child);
        return holder instanceof ViewHolder ? (ViewHolder) holder : null;
    }

    /** The holder shown at an adapter position, or null. */
    public ViewHolder findHolderForAdapterPosition(int position) {
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        return holder instanceof ViewHolder ? (ViewHolder) holder : null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn before super.draw, the selector lies beneath the children; drawn after it, the
        // selector lies over them.
        if (!drawSelectorOnTop) {
            drawSelector(canvas);
        }
        super.draw(canvas);
        if (drawSelectorOnTop) {
            drawSelector(canvas);
        }
    }

    private void drawSelector(Canvas canvas) {
        // A pressed view whose parent is no longer this list gets no selector.
        if (selector == null || pressedView == null || pressedView.getParent() != this) {
            return;
        }
        if (selectorBoundsProvider != null) {
            selectorBoundsProvider.getSelectorBounds(pressedView, selectorBounds);
        } else {
            // Without a provider, the selector covers the child's frame in this list's
            // coordinates.
            selectorBounds.set(pressedView.getLeft(), pressedView.getTop(), pressedView.getRight(), pressedView.getBottom());
        }
        selector.setBounds(selectorBounds);
        // The pressed state is set on every draw so that a stateful drawable shows its pressed
        // look.
        selector.setState(new int[]{android.R.attr.state_pressed});
        selector.draw(canvas);
    }
}
