/*
 * Tells subclasses the vertical scroll direction through onScrollUp and onScrollDown, which do
 * nothing here. Each run of same-direction scrolling calls the direction hook with false on its
 * first step while the summed distance is below the threshold. It calls the hook again with true
 * once the distance reaches the threshold. A change of direction or an idle state starts a new
 * run.
 */
package com.vk.im.ui.utils.decoration;

import android.support.v7.widget.RecyclerView;

public class ScrollThresholdListener extends RecyclerView.OnScrollListener {

    private final int threshold;

    private int accumulatedDelta;
    private boolean pendingStart;
    private boolean pendingEnd;

    public ScrollThresholdListener(int threshold) {
        this.threshold = threshold;

        accumulatedDelta = 0;
        pendingStart = false;
        pendingEnd = false;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            accumulatedDelta = 0;
            pendingStart = true;
            pendingEnd = true;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy == 0) {
            return;
        }

        // Zero counts as either sign, so the first non-zero dy after a reset also starts a new
        // run.
        if ((dy < 0 && accumulatedDelta >= 0)
                || (dy > 0 && accumulatedDelta <= 0)) {
            accumulatedDelta = 0;
            pendingStart = true;
            pendingEnd = true;
        }

        accumulatedDelta += dy;

        // With threshold 10, dy 4 then 7 calls onScrollDown(false) at 4 and onScrollDown(true) at
        // 11. A single step of 12 skips the false call and fires only the true one.
        if (pendingStart && Math.abs(accumulatedDelta) < threshold) {
            if (accumulatedDelta < 0) {
                onScrollUp(false);
            } else if (accumulatedDelta > 0) {
                onScrollDown(false);
            }
            pendingStart = false;
        }

        if (pendingEnd && Math.abs(accumulatedDelta) >= threshold) {
            if (accumulatedDelta < 0) {
                onScrollUp(true);
            } else {
                onScrollDown(true);
            }
            pendingEnd = false;
        }
    }

    public void onScrollUp(boolean atEnd) {

    }

    public void onScrollDown(boolean atEnd) {

    }

}
