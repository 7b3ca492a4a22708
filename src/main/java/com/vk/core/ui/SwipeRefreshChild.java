package com.vk.core.ui;

/**
 * A pull-to-refresh layout that can be turned upside down (a list growing from the bottom) and can refuse to refresh.
 */
public interface SwipeRefreshChild {
    void setReversed(boolean isReversed);

    boolean isRefreshBlocked();
}
