/*
 * Wraps an adapter and can append one extra row after its items, showing either a loading view or
 * a retry view. Every change the delegate reports is re-announced at the same positions, which
 * stays correct because the footer always sits after the delegate's rows. footerState decides
 * whether that row exists and which kind it is; showLoading, showRetry and hideFooter change it
 * and notify the footer position, delegate.getItemCount(). Position-based calls are answered here
 * for the footer row and passed on otherwise, while view lifecycle callbacks always go to the
 * delegate.
 */
package com.vk.lists;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Auto adds spinner to the bottom end of the RecyclerView. <p/>
 * Wrap any {@link RecyclerView.Adapter} implementing {@link RetryListener} with an instance
 * of LoadMoreAdapter to add load more capabilities. <p/>
 *
 * After you're done updating internal adapter
 * make sure to emit {@link #showLoading()} or {@link #showRetry()} state
 * to show loading or retry UI respectively. <p/>
 */
public final class LoadMoreAdapter<T extends RecyclerView.Adapter & RetryListener>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept near Integer.MAX_VALUE to stay apart from the delegate's view types; a delegate type
     * equal to either value would be built as a footer in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_LOADING = Integer.MAX_VALUE - 50;
    private static final int VIEW_TYPE_RETRY = Integer.MAX_VALUE - 51;

    /**
     * footerState values are none, loading and retry; only the last two add a row to the item
     * count.
     */
    private static final int NO_FOOTER = 0;

    private static final int LOADING_FOOTER = 1;

    private static final int RETRY_FOOTER = 2;

    private final Refreshable retryListener;

    @NonNull
    public final T delegate;

    @Nullable
    private final ErrorViewFactory retryViewFactory;

    @Nullable
    private final LoadingViewFactory loadingViewFactory;

    private int footerState = NO_FOOTER;

    /**
     * Delegate positions equal wrapper positions, so range events pass through unchanged, while
     * moves fall back to a full refresh.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public LoadMoreAdapter(@NonNull T delegate, @Nullable ErrorViewFactory retryViewFactory,
                    @Nullable LoadingViewFactory loadingViewFactory, @NonNull Refreshable retryListener) {
        super();
        this.retryListener = retryListener;
        this.delegate = delegate;
        // Registering the observer at construction relays delegate changes from the start.
        delegate.registerAdapterDataObserver(dataObserver);
        this.retryViewFactory = retryViewFactory;
        this.loadingViewFactory = loadingViewFactory;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Footer view types appear only after showLoading or showRetry has set the state, and each
        // does so only with its factory non-null, so the holder never receives a null factory.
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingFooterHolder(parent.getContext(),
                            parent, loadingViewFactory);
        } else if (viewType == VIEW_TYPE_RETRY) {
            return new RetryFooterHolder(parent.getContext(),
                            parent, retryViewFactory, retryListener);
        }
        return delegate.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer views are complete once created; nothing is bound to them.
        if (isFooterPosition(position)) {
            return;
        }
        delegate.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        if (hasFooter()) {
            return delegate.getItemCount() + 1;
        } else {
            return delegate.getItemCount();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            // An active footer that is not loading is the retry footer, since hasFooter allows
            // only those two states.
            if (footerState == LOADING_FOOTER) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_RETRY;
            }
        }
        return delegate.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        if (isFooterPosition(position)) {
            // The footer row has no stable id.
            return RecyclerView.NO_ID;
        }
        return delegate.getItemId(position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Keeps the wrapper and delegate flags equal, because ids for item rows come from the
        // delegate.
        super.setHasStableIds(hasStableIds);
        delegate.setHasStableIds(hasStableIds);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        delegate.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        delegate.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        delegate.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        delegate.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        delegate.onDetachedFromRecyclerView(recyclerView);
    }

    private boolean hasFooter() {
        return footerState == RETRY_FOOTER || footerState == LOADING_FOOTER;
    }

    public void showLoading() {
        if (footerState != LOADING_FOOTER && loadingViewFactory != null) {
            // hadFooter must be read before footerState changes; it decides between updating the
            // existing row in place and inserting a new one. Example: 20 delegate items and no
            // footer insert at 20, and the count becomes 21. Without a loading factory the call
            // does nothing.
            boolean hadFooter = hasFooter();
            footerState = LOADING_FOOTER;
            if (hadFooter) {
                notifyItemChanged(delegate.getItemCount());
            } else {
                notifyItemInserted(delegate.getItemCount());
            }
        }
    }

    public void showRetry() {
        // Mirror of showLoading for the retry row; an existing loading footer is turned into retry
        // in place.
        if (footerState != RETRY_FOOTER && retryViewFactory != null) {
            boolean hadFooter = hasFooter();
            footerState = RETRY_FOOTER;
            if (hadFooter) {
                notifyItemChanged(delegate.getItemCount());
            } else {
                notifyItemInserted(delegate.getItemCount());
            }
        }
    }

    public void hideFooter() {
        if (footerState != NO_FOOTER) {
            footerState = NO_FOOTER;
            // The footer index is the delegate count, which hiding does not change.
            notifyItemRemoved(delegate.getItemCount());
        }
    }

    public boolean isFooterPosition(int position) {
        // Make sure there is an active footer
        return hasFooter() && position == adapterPositionOfLoadMore();
    }

    /**
     * With a footer this is getItemCount() - 1, which equals delegate.getItemCount(); e.g. 20
     * items give 20.
     */
    private int adapterPositionOfLoadMore() {
        if (hasFooter()) {
            return getItemCount() - 1;
        }
        return RecyclerView.NO_POSITION;
    }

    private final class RetryFooterHolder extends RecyclerView.ViewHolder {
        public RetryFooterHolder(Context context, ViewGroup container,
                        @NonNull ErrorViewFactory retryViewFactory, Refreshable retryListener) {
            // The factory's view must be a ConnectivityLayout, since it is cast to one to attach
            // retryListener for the retry click.
            super(retryViewFactory.create(context));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ConnectivityLayout) itemView).setRetryClickListener(retryListener);
        }
    }

    private final class LoadingFooterHolder extends RecyclerView.ViewHolder {
        public LoadingFooterHolder(Context context, ViewGroup container, @NonNull LoadingViewFactory
                        loadingViewFactory) {
            super(loadingViewFactory.create(context, container));
            // RecyclerView.LayoutParams make the footer span the full width and wrap its height.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
