/*
 * Hosts a RecyclerView inside a SwipeRefreshLayout and wires both to the paginator. A pull to
 * refresh calls paginator.reload(), and every scroll passes the last visible position and the
 * adapter's item count to paginator.onScrolled. Width changes recompute the grid span count.
 * setAdapter wraps a RetryListener adapter in a LoadMoreAdapter, which shows the loading and retry
 * footers; for other adapters the footer methods do nothing. applyLayout picks a grid or linear
 * layout manager and keeps the builder, which updateSpanCount reads together with the span
 * lookups.
 */
package com.vk.lists;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A paginated RecyclerView under a pull to refresh. The adapter given to setAdapter gets a footer
 * (loading, or retry after an error) while the next page loads, when it is a RetryListener.
 */
public class RecyclerPaginatedView extends AbstractPaginatedView {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    private LoadMoreAdapter loadMoreAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private ErrorViewFactory footerErrorViewProvider = ErrorViewFactory.DEFAULT;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private SpanCountLookup spanCountLookup;
    private LayoutBuilder layout;

    public RecyclerPaginatedView(Context context) {
        super(context);
    }

    public RecyclerPaginatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerPaginatedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final View createListView(Context context, AttributeSet attrs) {
        View view = createSwipeRefreshLayout(context, attrs);
        // With no paginator, nothing will turn the spinner off, so the refresh is ended at once.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (paginator != null) {
                    paginator.reload();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The count is taken from the adapter given to setAdapter, not from the wrapper
                // the RecyclerView holds. Paginator asks for the next page once lastVisible >=
                // count - 1 - prefetchDistance: with 30 items and a distance of 5, that happens
                // when position 24 is visible.
                if (paginator != null && adapter != null) {
                    paginator.onScrolled(LinearLayoutUtils.lastVisiblePosition(view), adapter.getItemCount());
                }
            }
        });
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the width feeds the span count, so a change in height alone is ignored.
                // This also covers the first layout, when the width goes from 0 to its real value.
                if (right - left != oldRight - oldLeft) {
                    updateSpanCount();
                }
            }
        });
        return view;
    }

    /** Makes swipeRefreshLayout and recyclerView; returns the view that holds them. */
    protected View createSwipeRefreshLayout(Context context, AttributeSet attrs) {
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView);
        return swipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // a screen that fills its adapter itself (no paginator) shows the list once its items come
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (loadingView.getVisibility() == VISIBLE && adapter.getItemCount() > 0) {
                    showList();
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }
        });
        // The retry footer's refresh calls paginator.loadNext(). That loads only when nothing is
        // loading and hasMore() is true.
        if (adapter instanceof RetryListener) {
            loadMoreAdapter = new LoadMoreAdapter(adapter, footerErrorViewProvider, LoadingViewFactory.DEFAULT, new Refreshable() {
                @Override
                public void refresh() {
                    if (paginator != null) {
                        paginator.loadNext();
                    }
                }
            });
            recyclerView.setAdapter(loadMoreAdapter);
        } else {
            // Clearing the wrapper makes showFooterLoading, showFooterError and hideFooter do
            // nothing for this adapter.
            loadMoreAdapter = null;
            recyclerView.setAdapter(adapter);
        }
    }

    /** The footer shown after a next page failed; null shows none. Takes effect with setAdapter. */
    public void setFooterErrorViewProvider(ErrorViewFactory provider) {
        footerErrorViewProvider = provider;
    }

    /** Replaces the decoration set before. */
    public void setItemDecoration(RecyclerView.ItemDecoration decoration) {
        // The old decoration is removed first, so repeated calls never stack decorations.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = decoration;
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }
    }

    public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup lookup) {
        spanSizeLookup = lookup;
        // The lookup is also kept in spanSizeLookup, so a grid manager that applyLayout creates
        // later gets it too.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(lookup);
        }
    }

    public void setSpanCountLookup(SpanCountLookup lookup) {
        spanCountLookup = lookup;
        updateSpanCount();
    }

    @Override
    protected int getItemCount() {
        // Before setAdapter this is 0, so the paginator treats the list as empty. It then shows
        // loading, empty or error in place of a footer.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public void setSwipeRefreshEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    @Override
    protected void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public void showFooterLoading() {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.showLoading();
        }
    }

    @Override
    public void showFooterError() {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.showRetry();
        }
    }

    @Override
    public void hideFooter() {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.hideFooter();
        }
    }

    @Override
    protected void applyLayout(LayoutBuilder builder) {
        layout = builder;
        // The builder's lookups replace the ones set before only when they are non-null.
        if (builder.spanSizeLookup != null) {
            spanSizeLookup = builder.spanSizeLookup;
        }
        if (builder.spanCountLookup != null) {
            spanCountLookup = builder.spanCountLookup;
        }
        if (builder.type == LayoutType.GRID) {
            // The manager starts with one span. updateSpanCount then sets the real count; before
            // layout the width passed to it is 0.
            GridLayoutManager manager = new GridLayoutManager(getContext(), 1, builder.orientation, false);
            if (spanSizeLookup != null) {
                manager.setSpanSizeLookup(spanSizeLookup);
            }
            recyclerView.setLayoutManager(manager);
            updateSpanCount();
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), builder.orientation, false));
        }
    }

    private void updateSpanCount() {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            int width = recyclerView.getWidth();
            // spanCountLookup decides only when no layout is kept or its columnCount is not
            // positive; otherwise layout.spanCount(width) does. Any result below 1, such as a
            // lookup returning 0 for width 0, becomes 1 span.
            int count = spanCountLookup != null && (layout == null || layout.columnCount <= 0) ? spanCountLookup.getSpanCount(width) : layout.spanCount(width);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(Math.max(1, count));
        }
    }
}
