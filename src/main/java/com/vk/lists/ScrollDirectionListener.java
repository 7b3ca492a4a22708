package com.vk.lists;

import android.support.v7.widget.RecyclerView;

/**
 * Fires onScrolledDown and onScrolledUp only after certain delta (minDelta) dy pixels difference been reached in a scrolled event
 *
 */
abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener {

    /**
     * A dy of 2 pixels or less in either direction is ignored.
     */
    private int minDelta = 2;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        boolean scrolledFarEnough = Math.abs(dy) > minDelta;
        if (scrolledFarEnough) {
            // Positive dy scrolls toward the end of the list.
            if (dy > 0) {
                onScrolledDown();
            } else {
                onScrolledUp();
            }
        }
    }

    public abstract void onScrolledDown();

    public abstract void onScrolledUp();

}
