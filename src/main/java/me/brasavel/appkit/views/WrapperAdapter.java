/*
 * Forwards every adapter call to a wrapped UsableRecyclerView.Adapter, so subclasses can intercept
 * only the calls they need. RecyclerView's holder callbacks cast the holder and go through public
 * hooks such as createWrappedViewHolder and bindViewHolder, which by default forward to the inner
 * adapter. Data observers are registered on both adapters, so change notifications from the inner
 * adapter reach the RecyclerView.
 */
package me.brasavel.appkit.views;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class WrapperAdapter extends UsableRecyclerView.Adapter {
    @NonNull
    final UsableRecyclerView.Adapter<UsableRecyclerView.ViewHolder> adapter;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Assumes every holder was created by the inner adapter and so is a
        // UsableRecyclerView.ViewHolder.
        bindViewHolder((UsableRecyclerView.ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWrappedViewHolder(parent, viewType);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return onFailedToRecycle((UsableRecyclerView.ViewHolder) holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onViewAttached((UsableRecyclerView.ViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onViewDetached((UsableRecyclerView.ViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycledHolder((UsableRecyclerView.ViewHolder) holder);
    }

    public WrapperAdapter(@NonNull UsableRecyclerView.Adapter<UsableRecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        // Calls super because the overridden setHasStableIds only forwards to the inner adapter.
        // No observers exist yet, so RecyclerView accepts the change here.
        super.setHasStableIds(adapter.hasStableIds());
    }

    /**
     * A hook that subclasses can override to create or wrap holders; the default returns the inner
     * adapter's holder.
     */
    public UsableRecyclerView.ViewHolder createWrappedViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    public void bindViewHolder(UsableRecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        adapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    public boolean onFailedToRecycle(UsableRecyclerView.ViewHolder holder) {
        return adapter.onFailedToRecycleView(holder);
    }

    public void onViewAttached(UsableRecyclerView.ViewHolder holder) {
        adapter.onViewAttachedToWindow(holder);
    }

    public void onViewDetached(UsableRecyclerView.ViewHolder holder) {
        adapter.onViewDetachedFromWindow(holder);
    }

    public void onViewRecycledHolder(UsableRecyclerView.ViewHolder holder) {
        adapter.onViewRecycled(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Registering on both lets notifications raised by either adapter reach the observer.
        super.registerAdapterDataObserver(observer);
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // After construction this changes only the inner adapter's flag; the wrapper keeps the
        // value copied in its constructor.
        adapter.setHasStableIds(hasStableIds);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        adapter.unregisterAdapterDataObserver(observer);
    }

    /**
     * Final, so the type count and title always come from the inner adapter.
     */
    @Override
    final public int getItemViewTypeCount(int position) {
        return adapter.getItemViewTypeCount(position);
    }

    @Override
    final public String getItemTitle(int position, int viewType) {
        return adapter.getItemTitle(position, viewType);
    }
}
