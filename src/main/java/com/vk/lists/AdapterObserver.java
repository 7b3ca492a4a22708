package com.vk.lists;

import android.support.v7.widget.RecyclerView;

/**
 * Passes the changes of an ObservableList on to the adapter that shows it; changed items are
 * rebound with the list's marker as payload.
 */
final class AdapterObserver extends RecyclerView.AdapterDataObserver {

    private final RecyclerView.Adapter adapter;
    private final ObservableList.ListMarker marker;

    AdapterObserver(RecyclerView.Adapter adapter, ObservableList.ListMarker marker) {
        this.adapter = adapter;
        this.marker = marker;
    }

    @Override
    public void onChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        adapter.notifyItemRangeChanged(positionStart, itemCount, marker);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        adapter.notifyItemRangeRemoved(positionStart, itemCount);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        adapter.notifyDataSetChanged();
    }
}
