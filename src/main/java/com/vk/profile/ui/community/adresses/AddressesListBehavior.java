/*
 * Moves one CoordinatorLayout child up and down between minOffset and maxOffset in response to
 * nested scrolls from a scrolling descendant, and settles it on snap points. Each nested
 * pre-scroll shifts the child directly and reports the consumed amount. When the nested scroll
 * stops, a target is chosen from snapOffsets, minOffset or maxOffset, recorded as anchorState and
 * animated with the ViewDragHelper, which SettleRunnable advances frame by frame. Each layout
 * restores the child's top from the lock, the anchor or its previous position, and layouts that
 * arrive during settling are deferred. While the child is locked, every move except one to
 * lockedOffset is ignored.
 */
package com.vk.profile.ui.community.adresses;

import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeSet;

public class AddressesListBehavior<V extends View> extends CoordinatorLayout.Behavior<V>
{
    interface OnPositionChangedListener
    {
        /**
         * Called after layouts, nested pre-scrolls and drag-helper position changes.
         */
        void onPositionChanged();
    }

    /**
     * Assumes min <= max. For example, clamp(250, 0, 200) gives 200 and clamp(-5, 0, 200) gives 0.
     */
    protected static int clamp(int value, int min, int max)
    {
        if (value < min) return min;
        else if (value > max) return max;
        else return value;
    }

    /**
     * Each frame calls continueSettling and reposts itself while the helper reports that settling
     * continues, so a slide started by smoothSlideTo runs until the target is reached.
     */
    protected final class SettleRunnable implements Runnable
    {
        private final View view;

        public SettleRunnable(View v)
        {
            view = v;
        }

        @Override
        public final void run()
        {
            if (dragHelper != null && dragHelper.continueSettling(true))
            {
                ViewCompat.postOnAnimation(view, this);
            }
        }
    }

    // -3: none, -2: top (minOffset), -1: bottom (maxOffset), -4: measured height, >= 0: index in snapOffsets
    private int anchorState = -3;

    private OnPositionChangedListener listener;
    private WeakReference<V> viewRef;
    private WeakReference<CoordinatorLayout> parentRef;

    /**
     * The parent's measured height from the last layout. Anchor state -4 puts the child's top at
     * this value.
     */
    private int measuredHeight;
    /**
     * Holds the layoutDirection from the last onLayoutChild so that a deferred layout can repeat
     * it.
     */
    private int layoutChildOffset;
    int minOffset = 0;
    int maxOffset = 0;
    /**
     * Used only while locked is true.
     */
    int lockedOffset = 0;

    /**
     * The sorted set keeps the offsets ascending and without duplicates, so an anchorState index
     * of 0 or more means the nth smallest offset, and lower and higher return the nearest strict
     * neighbours.
     */
    private TreeSet<Integer> snapOffsets = new TreeSet<>();
    /**
     * The sign of the last pre-scroll dy chooses the snap direction in onStopNestedScroll.
     */
    private int lastDy = 0;
    /**
     * Set by onNestedPreFling when the child is at minOffset. While the child stays there,
     * pre-scrolls pass through to the target until the next ACTION_DOWN clears the flag.
     */
    private boolean topReached = false;
    /**
     * Cleared on each nested scroll start and set by every handled pre-scroll, so a stop without
     * movement does not snap.
     */
    private boolean hasNestedScrolled;

    private boolean draggable = true;
    private boolean locked = false;
    /**
     * Set when a layout arrives while settling. It is handled on the next drag-state change.
     */
    private boolean pendingLayout = false;

    private ViewDragHelper dragHelper;
    private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback()
    {
        @Override
        public final boolean tryCaptureView(@NonNull View view, int pointerId)
        {
            // Only the child stored by the last layout can be captured.
            return viewRef != null && viewRef.get() != null
                    && viewRef.get() == view;
        }

        @Override
        public final int clampViewPositionVertical(View child, int top, int dy)
        {
            return clamp(top, minOffset, maxOffset);
        }

        @Override
        public final int getViewVerticalDragRange(View child)
        {
            return maxOffset - minOffset;
        }

        @Override
        public final void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy)
        {
            notifyListener();
        }

        // When a state change follows a deferred layout, this lays the child out again and then
        // moves its top back to where it was before, so the settled position survives the
        // relayout.
        @Override
        public final void onViewDragStateChanged(int state)
        {
            super.onViewDragStateChanged(state);
            if (pendingLayout && parentRef != null && parentRef.get() != null
                    && viewRef != null && viewRef.get() != null)
            {
                V view = viewRef.get();
                int top = view.getTop();
                parentRef.get().onLayoutChild(viewRef.get(), layoutChildOffset);
                applyOffset(view, top);
                pendingLayout = false;
            }
        }
    };

    /**
     * Replaces all snap points with this one, so index 0 refers to it.
     */
    public final void setSnapOffset(int offset)
    {
        snapOffsets.clear();
        snapOffsets.add(offset);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection)
    {
        measuredHeight = parent.getMeasuredHeight();
        layoutChildOffset = layoutDirection;
        if (dragHelper == null)
        {
            // The helper is created on the first layout. viewRef is also set only during layout,
            // so the public methods that need the view do nothing before then.
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        try
        {
            // Laying out while settling would move the child away from its animated position, so
            // the layout is deferred through pendingLayout.
            if (dragHelper.getViewDragState() != ViewDragHelper.STATE_SETTLING)
            {
                // The old top is captured first because the parent layout moves the child back to
                // its default position. The top is then restored from the lock, else the anchor
                // when idle and set, else the old top.
                int oldTop = child.getTop();
                parent.onLayoutChild(child, layoutDirection);
                if (locked)
                {
                    applyOffset(child, lockedOffset);
                }
                else if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE && anchorState != -3)
                {
                    applyAnchor(child, false);
                }
                else
                {
                    applyOffset(child, oldTop);
                }
            }
            else
            {
                pendingLayout = true;
            }
        }
        catch (Exception e)
        {
            // layout failures are ignored
        }
        notifyListener();
        // Weak references do not keep the child or the parent from being collected.
        viewRef = new WeakReference<>(child);
        parentRef = new WeakReference<>(parent);
        return true;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                  @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type)
    {
        // Once a fling has reached minOffset, scrolls go straight to the target.
        if (!(topReached && child.getTop() == minOffset))
        {
            int newPos = child.getTop() - dy;
            if (dy > 0)
            {
                // scroll down
                if (newPos < minOffset)
                {
                    // Example: with top 100, minOffset 40 and dy 80, newPos is 20 and reminding is
                    // -80 - 20 + 40 = -60. The child moves up 60 to 40 and consumes 60, and the
                    // remaining 20 goes to the target.
                    int reminding = -dy - newPos + minOffset;
                    ViewCompat.offsetTopAndBottom(child, reminding);
                    consumed[1] = -reminding;
                    anchorState = -2;
                }
                else
                {
                    ViewCompat.offsetTopAndBottom(child, -dy);
                    consumed[1] = dy;
                }
            }
            else if (dy < 0)
            {
                // scroll up
                if (!target.canScrollVertically(-1))
                {
                    if (newPos <= maxOffset)
                    {
                        consumed[1] = dy;
                        ViewCompat.offsetTopAndBottom(child, -dy);
                    }
                    else
                    {
                        // Example: with top 180, maxOffset 200 and dy -50, newPos is 230. consumed
                        // is -20, the child moves down 20 to 200, and the remaining -30 goes to
                        // the target.
                        consumed[1] = child.getTop() - maxOffset;
                        ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                    }
                }
            }
            notifyListener();
            lastDy = dy;
            hasNestedScrolled = true;
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                   @NonNull View target, int type)
    {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        if (!draggable) {
            return;
        }
        final int currentPos = child.getTop();
        // Nothing snaps when the child is at minOffset or when no pre-scroll happened in this
        // gesture.
        if (currentPos != minOffset && hasNestedScrolled)
        {
            int targetOffset;

            // Example: with snapOffsets {300}, minOffset 0, maxOffset 600 and the top at 450, a
            // positive lastDy picks 300 and a negative lastDy picks 600.
            if (lastDy > 0)
            {
                // user scrolled down
                Integer lower = snapOffsets.lower(currentPos);
                if (lower == null)
                {
                    targetOffset = minOffset;
                }
                else
                {
                    targetOffset = lower;
                }
            }
            else if (lastDy < 0)
            {
                // user scrolled up
                Integer higher = snapOffsets.higher(currentPos);
                if (higher == null)
                {
                    targetOffset = maxOffset;
                }
                else
                {
                    targetOffset = higher;
                }
            }
            else
            {
                Integer lower = snapOffsets.lower(currentPos);
                int targetOffsetTemp = 0;
                if (lower == null)
                {
                    targetOffsetTemp = maxOffset;
                }
                else
                {
                    targetOffsetTemp = lower;
                }

                Integer higher = snapOffsets.higher(currentPos);
                int higherTemp = 0;
                if (higher == null)
                {
                    higherTemp = maxOffset;
                }
                else
                {
                    higherTemp = higher;
                }
                // Ties go to the higher offset. In the same example with lastDy 0, the distances
                // are 150 and 150, so 600 wins.
                if (Math.abs(currentPos - higherTemp) <= Math.abs(currentPos - targetOffsetTemp))
                {
                    targetOffset = higherTemp;
                }
                else
                {
                    targetOffset = targetOffsetTemp;
                }
            }

            // The state is recorded before the animation starts, so getAnchorState reports the
            // target immediately.
            updateAnchorState(targetOffset);
            smoothSlideTo(child, targetOffset);
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull V child, @NonNull View directTargetChild,
                                       @NonNull View target, int nestedScrollAxes, int type)
    {
        hasNestedScrolled = false;
        // Only vertical touch scrolls are accepted, and only while draggable and unlocked.
        // Non-touch nested scrolls are never taken.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0
                && type == ViewCompat.TYPE_TOUCH && draggable && !locked;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY)
    {
        topReached = child.getTop() == minOffset;
        // Away from minOffset, returning true consumes the fling so that the target does not
        // fling.
        return !topReached;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            topReached = false;
            // While locked or not draggable, a down inside the child is intercepted unless a
            // sibling after it in the parent's order also contains the point.
            if (locked || !draggable)
            {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if (parent.isPointInChildBounds(child, x, y))
                {
                    boolean pointInActiveView = false;
                    for (int i = 0, z = parent.getChildCount(); i < z; i++)
                    {
                        View view = parent.getChildAt(i);
                        if (child == view)
                        {
                            pointInActiveView = true;
                        }
                        else if (pointInActiveView && parent.isPointInChildBounds(view, x, y))
                        {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void clearSnapOffsets()
    {
        snapOffsets.clear();
    }

    public final void lockAtOffset(int offset, boolean force)
    {
        // The offset is stored even without a view and is applied at the next layout.
        lockedOffset = offset;
        locked = true;
        V view = viewRef == null ? null : viewRef.get();
        if (view == null) return;
        smoothSlideTo(view, lockedOffset);
    }

    public final void unlock()
    {
        // Does not move the view. The next scroll or layout resumes normal handling.
        locked = false;
    }

    public final int getAnchorState()
    {
        return anchorState;
    }

    public final void setDraggable(boolean draggable)
    {
        this.draggable = draggable;
    }

    public final boolean isAtTop()
    {
        if (viewRef != null && viewRef.get() != null)
        {
            int top = viewRef.get().getTop();
            AddressesListOffsets.Companion companion = AddressesListOffsets.Companion;
            // Compares against AddressesListOffsets.getTopOffset() rather than minOffset. It
            // returns false before the first layout.
            return top == AddressesListOffsets.getTopOffset();
        }
        else
        {
            return false;
        }
    }

    public final void snapToAnchor()
    {
        // Goes to the smallest snap offset if there is one, otherwise to minOffset.
        if (!snapOffsets.isEmpty())
        {
            setAnchorState(0, true);
        }
        else
        {
            setAnchorState(-2, true);
        }
    }

    private void notifyListener()
    {
        if (listener != null)
        {
            listener.onPositionChanged();
        }
    }

    private void smoothSlideTo(View view, int pos)
    {
        // While locked, any target other than lockedOffset is dropped, so the lock overrides snaps
        // and anchors.
        if (locked && pos != lockedOffset) return;
        dragHelper.smoothSlideViewTo(view, view.getLeft(), pos);
        ViewCompat.postOnAnimation(view, new SettleRunnable(view));
    }

    private void applyOffset(V view, int pos)
    {
        if (locked && pos != lockedOffset) return;
        // offsetTopAndBottom takes a delta, so subtracting the current top turns the absolute
        // position into a shift.
        ViewCompat.offsetTopAndBottom(view, pos - view.getTop());
    }

    public final void snapTo(int anchorState)
    {
        setAnchorState(anchorState, true);
    }

    public final void setAnchorState(int anchorState, boolean snap)
    {
        // The state is kept even without a view and is applied at the next idle layout.
        this.anchorState = anchorState;
        V view = viewRef == null ? null : viewRef.get();
        if (view != null)
        {
            applyAnchor(view, snap);
        }
    }

    private void applyAnchor(V view, boolean snap)
    {
        // State -3 means no anchor, so nothing moves.
        if (anchorState != -3)
        {
            int targetOffset = 0;
            if (anchorState == -2)
            {
                targetOffset = minOffset;
            }
            if (anchorState == -1)
            {
                targetOffset = maxOffset;
            }
            if (anchorState == -4)
            {
                targetOffset = measuredHeight;
            }
            if (anchorState < snapOffsets.size() && anchorState >= 0)
            {
                // The sorted set has no index access, so it is copied to a list. For example,
                // {120, 300} with state 1 gives 300.
                targetOffset = new ArrayList<>(snapOffsets).get(anchorState);
            }

            if (snap)
            {
                smoothSlideTo(view, targetOffset);
            }
            else
            {
                applyOffset(view, targetOffset);
            }
        }
    }

    private void updateAnchorState(int offset)
    {
        // update state
        if (offset == measuredHeight)
        {
            anchorState = -4;
        }
        else if (offset == minOffset)
        {
            anchorState = -2;
        }
        else if (offset == maxOffset)
        {
            anchorState = -1;
        }
        else if (snapOffsets.contains(offset))
        {
            ArrayList<Integer> list = new ArrayList<>(snapOffsets);
            anchorState = list.indexOf(offset);
        }
        else
        {
            anchorState = -3;
        }
    }

    public final void setListener(OnPositionChangedListener listener)
    {
        this.listener = listener;
    }

    public final void snapToMeasuredHeight()
    {
        V view = viewRef == null ? null : viewRef.get();
        // Does nothing if there is no view or it is already at measuredHeight.
        if (view != null && view.getTop() != measuredHeight)
        {
            smoothSlideTo(view, measuredHeight);
            updateAnchorState(measuredHeight);
        }
    }
}
