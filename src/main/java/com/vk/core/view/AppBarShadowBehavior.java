/*
 * A CoordinatorLayout behavior that keeps an AppBarShadowView in step with the app bar and the
 * scrolling content. It declares a dependency on any AppBarLayout and on any sibling using
 * ScrollingViewBehavior. App bar changes go to the shadow view's sync, and content moves pass on
 * the content's top offset. When a nested scroll starts, a listener is attached to the scrolling
 * RecyclerView; it tells the shadow view whether the list sits at its top and removes itself once
 * scrolling goes idle.
 */
package com.vk.core.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.tonicartos.superslim.LayoutManager;
import com.vk.core.ui.RecursiveSwipeRefreshLayout;

import java.lang.ref.WeakReference;

public class AppBarShadowBehavior extends CoordinatorLayout.Behavior<View> {

    @SuppressWarnings("unused")
    public AppBarShadowBehavior() {
    }

    @SuppressWarnings("unused")
    public AppBarShadowBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast assumes the dependency's layout params are CoordinatorLayout.LayoutParams, as
        // they are for any sibling inside the CoordinatorLayout.
        return dependency instanceof AppBarLayout || ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior() instanceof AppBarLayout.ScrollingViewBehavior;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The child must be an AppBarShadowView; any other view throws ClassCastException here and
        // in onStartNestedScroll.
        AppBarShadowView shadowView = (AppBarShadowView) child;
        if (dependency instanceof AppBarLayout) {
            return shadowView.syncWithView(dependency);
        } else {
            shadowView.setTopScrolling(dependency.getTop());
            // False reports that the child's size and position did not change; the shadow view
            // only redraws.
            return false;
        }
    }

    static final class ScrollInTopListener extends RecyclerView.OnScrollListener {
        /**
         * Held weakly so the RecyclerView does not keep the shadow view alive; once the reference
         * is cleared, updates do nothing.
         */
        WeakReference<AppBarShadowView> viewRef;
        public ScrollInTopListener(AppBarShadowView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                updateScrollInTop(viewRef.get(), recyclerView);
            } else {
                // Reaching idle detaches this listener, and every later nested scroll start
                // attaches a fresh one.
                recyclerView.removeOnScrollListener(this);
            }
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateScrollInTop(viewRef.get(), recyclerView);
        }

        private static void updateScrollInTop(@Nullable AppBarShadowView view, RecyclerView recyclerView) {
            if (view == null) return;
            int position;
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            } else if (recyclerView.getLayoutManager() instanceof LayoutManager) {
                LayoutManager lm = (LayoutManager) recyclerView.getLayoutManager();
                int firstVisible = lm.findFirstVisibleItemPosition();
                // A first visible position of -1 or a non-zero offset of that item is treated as not at the top.
                if (firstVisible == -1 || lm.getFirstVisibleItemOffset() != 0) {
                    position = Integer.MAX_VALUE;
                } else {
                    position = firstVisible;
                }
            } else {
                final View firstItemView = recyclerView.getLayoutManager().findViewByPosition(0);
                // For other layout managers, the list counts as at the top only when item 0 is
                // laid out with its top at or below the list's top edge; 1 stands for not at the
                // top.
                position = firstItemView != null && firstItemView.getTop() >= 0 ? 0 : 1;
            }
            view.setScrollInTop(position <= 0);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        AppBarShadowView shadowView = (AppBarShadowView) child;
        View scrollable = RecursiveSwipeRefreshLayout.findScrollableChild(target);
        if (scrollable instanceof RecyclerView) {
            RecyclerView sv = (RecyclerView) scrollable;
            sv.addOnScrollListener(new ScrollInTopListener(shadowView));
        }
        return false;
    }
}
