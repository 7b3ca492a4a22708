/*
 * Requests data around the visible window of a RecyclerView as the user scrolls. onScrolled
 * records the first and last visible positions and the item total, then hands off to
 * ScrollDirectionListener, which calls onScrolledDown or onScrolledUp once dy exceeds its
 * two-pixel minimum. Each direction asks the PageRequestListener for up to visibleThreshold item
 * positions starting at the edge of the window it moves toward. When scrolling comes to rest,
 * onScrollStateChanged repeats the last direction so loading catches up after a fling.
 */
package com.vk.lists;

import android.support.v7.widget.RecyclerView;

/**
 * EndlessScrollListener with pagination support
 *
 */
public class EndlessScrollListener extends ScrollDirectionListener {

    private final PageRequestListener pageListener;
    private final Paginator.CountProvider countProvider;
    private final int visibleThreshold;

    public EndlessScrollListener(int visibleThreshold, PageRequestListener listener, Paginator.CountProvider countProvider) {
        this.visibleThreshold = visibleThreshold;
        this.pageListener = listener;
        this.countProvider = countProvider;
    }

    /**
     * Start at -1 so the first onScrolled call never matches the stored window and always records
     * it.
     */
    protected int lastTotal = -1;
    protected int lastFirstVisible = -1;
    protected int lastLastVisible = -1;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private boolean scrollingBackward = false;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        scrollState = newState;

        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            if (scrollingBackward) {
                onScrolledUp();
            } else {
                onScrolledDown();
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int firstVisibleItem = LinearLayoutUtils.firstVisiblePosition(recyclerView);
        int lastVisibleItem = LinearLayoutUtils.lastVisiblePosition(recyclerView);

        int total = countProvider != null ? countProvider.getCount() : recyclerView.getAdapter().getItemCount();

        // Positions are -1 when there is no linear layout manager; clamping keeps them usable as
        // loop bases. With a total of 0 the last position becomes -1, which does no harm because
        // both direction handlers return on a zero total.
        if (firstVisibleItem < 0) {
            firstVisibleItem = 0;
        }
        if (lastVisibleItem < 0) {
            lastVisibleItem = 0;
        } else if (lastVisibleItem >= total) {
            lastVisibleItem = total - 1;
        }

        // An unchanged window skips super, so no direction callback and no page request fires.
        if (lastTotal == total && lastFirstVisible == firstVisibleItem && lastLastVisible == lastVisibleItem) {
            return;
        }

        lastTotal = total;
        lastFirstVisible = firstVisibleItem;
        lastLastVisible = lastVisibleItem;

        super.onScrolled(recyclerView, dx, dy);
    }

    @Override
    public final void onScrolledDown() {
        scrollingBackward = false;
        // While settling after a fling, requests wait for the idle state, which calls this method
        // again.
        if (lastTotal == 0 || scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            return;
        }

        // Example: threshold 3, last visible 8 and total 10 request 8 and 9, then stop at 10.
        for (int i = 0; i < visibleThreshold; ++i) {
            if (i + lastLastVisible >= lastTotal) {
                break;
            }
            loadPage(i + lastLastVisible);
        }
    }

    @Override
    public final void onScrolledUp() {
        scrollingBackward = true;
        if (lastTotal == 0 || scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
            return;
        }

        for (int i = 0; i < visibleThreshold; ++i) {
            if (lastFirstVisible - i < 0) {
                break;
            }
            loadPage(lastFirstVisible - i);
        }
    }

    public void loadPage(int itemNumber) {
        if (pageListener == null) {
            return;
        }
        try {
            pageListener.requestPage(itemNumber);
        } catch (Exception e) {
            // listener failures are ignored
        }
    }
}
