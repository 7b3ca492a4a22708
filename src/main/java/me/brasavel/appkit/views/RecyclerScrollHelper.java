/*
 * Feeds RecyclerView scroll events to an AbsListView.OnScrollListener. It computes the first
 * visible position, the visible count and the adapter's item count for each scroll. A
 * LinearLayoutManager answers through its find methods. Other layout managers use the first and
 * last attached children, which can include views just outside the screen.
 */
package me.brasavel.appkit.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

public class RecyclerScrollHelper {
    private RecyclerView recyclerView;

    public RecyclerScrollHelper(RecyclerView view){
        recyclerView = view;
    }

    /**
     * Returns the last visible position minus the first, plus one. Positions 3 to 7 give 5. A
     * RecyclerView with no children gives 0.
     */
    public final int getVisibleCount(){
        int count = 0;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof LinearLayoutManager) {
            count = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }else{
            if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0)
                count = 0;
            else
                count = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
        }
        // Any layout manager with no attached children gives 0 here, whatever count holds.
        return recyclerView.getChildCount() == 0 ? 0 : count - getFirstVisiblePosition() + 1;
    }

    public final int getFirstVisiblePosition(){
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        }
        if (recyclerView.getAdapter() == null)
            return 0;
        if (recyclerView.getChildCount() == 0)
            return 0;
        // Uses the adapter position of the first attached child.
        return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
    }

    public final void setScrollListener(final AbsListView.OnScrollListener listener){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This is the same view as the callback parameter, since the listener is added to
                // it.
                RecyclerView helperView = RecyclerScrollHelper.this.recyclerView;
                // The AbsListView argument is always null, so the listener must not rely on it.
                listener.onScroll(null, getFirstVisiblePosition(), getVisibleCount(), helperView.getAdapter() == null? 0 : helperView.getAdapter().getItemCount());
            }

            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int state;
                // Maps RecyclerView's idle, dragging and settling states (0, 1, 2) to idle, touch
                // scroll and fling; any other value is dropped and not reported.
                switch (newState){
                    case 0:
                        state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                        break;
                    case 1:
                        state = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                        break;
                    case 2:
                        state = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                        break;
                    default:
                        state = -1;
                }
                if(state != -1)
                    listener.onScrollStateChanged(null, state);
            }
        });
    }
}
