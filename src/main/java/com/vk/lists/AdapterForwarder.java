/*
 * Relays each data-change event from an observed list onto a RecyclerView adapter at the same
 * positions, so the adapter redraws only the affected rows.
 */
package com.vk.lists;

import android.support.v7.widget.RecyclerView;

final class AdapterForwarder extends RecyclerView.AdapterDataObserver {

	final RecyclerView.Adapter adapter;
	final ObservableList.ListMarker marker;

	AdapterForwarder(RecyclerView.Adapter adapter, ObservableList.ListMarker marker) {
		this.adapter = adapter;
		this.marker = marker;
	}

	@Override
	public final void onChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onItemRangeChanged(int positionStart, int itemCount) {
		adapter.notifyItemRangeChanged(0+positionStart, itemCount);
	}

	@Override
	public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
		adapter.notifyItemRangeChanged(0+positionStart, itemCount, payload);
	}

	@Override
	public final void onItemRangeInserted(int positionStart, int itemCount) {
		adapter.notifyItemRangeInserted(0+positionStart, itemCount);
	}

	@Override
	public final void onItemRangeRemoved(int positionStart, int itemCount) {
		adapter.notifyItemRangeRemoved(0+positionStart, itemCount);
	}

	/**
	 * A move is reported as a full data-set change rather than a per-item move, so every visible
	 * row is rebound.
	 */
	@Override
	public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
		adapter.notifyDataSetChanged();
	}
}
