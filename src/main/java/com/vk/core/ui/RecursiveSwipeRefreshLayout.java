/*
 * SwipeRefreshLayout that searches its own view tree for the first scrollable descendant. It lets
 * the pull-to-refresh gesture start only while that descendant cannot scroll further up.
 */
package com.vk.core.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class RecursiveSwipeRefreshLayout extends SwipeRefreshLayout implements SwipeRefreshChild {

    public RecursiveSwipeRefreshLayout(Context context) {
        super(context);
    }

    public RecursiveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Find first scrollable view
     *
     * @param v parent view
     * @return first scrollable view or null
     */
    public static View findScrollableChild(View v) {
        // Searches depth-first in child order. The first AdapterView, ScrollView or RecyclerView
        // reached wins, and the search does not descend into it.
        if (v instanceof AdapterView || v instanceof ScrollView || v instanceof RecyclerView) {
            return v;
        } else if (v instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                final View child = findScrollableChild(parent.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public boolean canChildScrollUp() {
        // The search reruns on every call, so views added later are found. Direction -1 asks
        // whether content can scroll up. With no scrollable descendant this returns false, so this
        // check never blocks the gesture.
        final View scrollable = findScrollableChild(this);
        return scrollable != null && ViewCompat.canScrollVertically(scrollable, -1);
    }

    @Override
    public void setReversed(boolean isReversed) {

    }

    @Override
    public final boolean isRefreshBlocked() {
        return false;
    }
}
