/*
 * Row holder for the load-more item: create inflates its layout into parent without attaching it,
 * as RecyclerView requires, and the holder has no bound state.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.im.ui.ResourceIds.LayoutIds;

public final class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    private LoadMoreViewHolder(View itemView) {
        super(itemView);
    }

    public static LoadMoreViewHolder create(ViewGroup parent) {
        return new LoadMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.vkim_dialogs_list_item_load, parent, false));
    }
}
