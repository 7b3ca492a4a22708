/*
 * Tracks which adapter positions a RecyclerView with a LinearLayoutManager shows. It calls the
 * abstract onVisibleRangeChanged only when the first position, last position or item count differs
 * from the last reported values. The manager is looked up on the first scroll event and cached.
 * Any other layout manager type throws IllegalArgumentException.
 */
package com.vk.im.ui.utils.decoration;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class VisibleRangeListener extends RecyclerView.OnScrollListener {

    @Nullable private LinearLayoutManager layoutManager;

    /**
     * All three start at -1, so the first valid range seen is always reported.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;
    private int itemTotal = -1;

    public final int getLastVisible() {
        return lastVisible;
    }

    public final int getItemTotal() {
        return itemTotal;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager manager;
        if (layoutManager != null) {
            manager = layoutManager;
        } else {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                layoutManager = (LinearLayoutManager) lm;
                manager = layoutManager;
            } else {
                throw new IllegalArgumentException("Only linear layout manger supported");
            }
        }

        int newFirstVisible = manager.findFirstVisibleItemPosition();
        int newLastVisible = manager.findLastVisibleItemPosition();
        int newItemTotal = manager.getItemCount();
        // -1 means no visible item, as in an empty list. The stored range is then kept and nothing
        // is reported.
        if (newFirstVisible == -1 || newLastVisible == -1) {
            return;
        }
        if (firstVisible != newFirstVisible || lastVisible != newLastVisible || itemTotal != newItemTotal) {
            firstVisible = newFirstVisible;
            lastVisible = newLastVisible;
            itemTotal = newItemTotal;
            onVisibleRangeChanged(firstVisible, lastVisible, itemTotal);
        }
    }

    /**
     * Visible indexes are inclusive.
     */
    public abstract void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem, int totalItemCount);

}
