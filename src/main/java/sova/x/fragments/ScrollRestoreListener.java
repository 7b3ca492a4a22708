/*
 * Pre-draw listener that NewsfeedLoadCallback registers after inserting entries near the top. On
 * the next pre-draw it unregisters itself and scrolls so that the previously first visible item
 * keeps its old top offset.
 */
package sova.x.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewTreeObserver;

import me.brasavel.appkit.views.UsableRecyclerView;

final class ScrollRestoreListener implements ViewTreeObserver.OnPreDrawListener {
    final NewsfeedLoadCallback listener;
    /**
     * Holds the notification count passed by NewsfeedLoadCallback, which is the index where the
     * entries were inserted.
     */
    final int loadOffset;
    final int firstNewIndex;
    final int newCount;
    final int topOffset;

    ScrollRestoreListener(NewsfeedLoadCallback newsfeedLoadCallback, int offset, int firstIndex, int count, int top) {
        this.listener = newsfeedLoadCallback;
        this.loadOffset = offset;
        this.firstNewIndex = firstIndex;
        this.newCount = count;
        this.topOffset = top;
    }

    @Override
    public final boolean onPreDraw() {
        UsableRecyclerView usableRecyclerView = listener.fragment.list;
        if (!(usableRecyclerView == null || usableRecyclerView.getViewTreeObserver() == null)) {
            usableRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) usableRecyclerView.getLayoutManager();
            // Skipped when the insert index lies past the old first visible position or when item
            // 0 is fully visible. Otherwise it scrolls to the old first visible position plus the
            // added rows, for example 3 + 4 = 7.
            if (!(linearLayoutManager == null || loadOffset > firstNewIndex || linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)) {
                linearLayoutManager.scrollToPositionWithOffset(firstNewIndex + newCount, topOffset);
            }
        }
        return false;
    }
}
