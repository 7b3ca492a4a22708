/*
 * Adapter holding at most one item: it reports one row when item is set and none when it is null,
 * setItem refreshes the whole list, and a retry clears the item.
 */
package com.vk.lists;

import android.support.v7.widget.RecyclerView;

public abstract class SingleItemAdapter<T, VH extends RecyclerView.ViewHolder>
                extends RecyclerView.Adapter<VH>
                implements RetryListener {

    protected T item;

    public final T getItem() {
        return item;
    }

    public final void setItem(T item) {
        this.item = item;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return item == null ? 0 : 1;
    }

    @Override
    public final void onRetry() {
        setItem(null);
    }
}
