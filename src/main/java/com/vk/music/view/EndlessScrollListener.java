/*
 * Calls a registered callback when scrolling leaves the last adapter item visible, and reports
 * each arrival at the end only once. onScrolled compares the layout manager's last visible
 * position with the item count and keeps it in lastPosition, so further scroll events at the same
 * end stay silent.
 */
package com.vk.music.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public final class EndlessScrollListener extends RecyclerView.OnScrollListener {
    @NonNull private final LinearLayoutManager layoutManager;
    @Nullable private OnEndReachedListener listener;
    private int lastPosition;

    public EndlessScrollListener(@NonNull final LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setListener(@Nullable final OnEndReachedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        final int itemsCount = recyclerView.getAdapter().getItemCount();
        final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (lastVisibleItem == itemsCount - 1) {
            // Example: with 20 items, reaching position 19 fires once, and later scrolls at 19 are
            // ignored until the list grows or the last visible position moves away.
            if (lastVisibleItem != lastPosition) {
                lastPosition = lastVisibleItem;
                if (listener != null) {
                    listener.onEndReached();
                }
            }
        } else {
            lastPosition = lastVisibleItem;
        }
    }

    public interface OnEndReachedListener {
        void onEndReached();
    }
}
