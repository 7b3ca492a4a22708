/*
 * Shows or hides a single footer row in a RecyclerView. The row's view comes from a factory, and
 * an optional no-argument action runs on each bind. The visible flag makes the row count 1 or 0,
 * and setVisible tells the RecyclerView to reload. The item id is the negated view type, so the id
 * follows from the type chosen by the caller.
 */
package com.vk.music.view.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.brasavel.appkit.views.UsableRecyclerView;

public final class FooterAdapter extends UsableRecyclerView.Adapter {
    private final sova.x.functions.ViewFactory<View, ViewGroup> factory;
    private final sova.x.functions.Action2 footerBinder;
    private final int viewType;

    private boolean visible = true;

    public FooterAdapter(@NonNull sova.x.functions.ViewFactory<View, ViewGroup> factory, int viewType) {
        // Without a binder, onBindViewHolder does nothing and the footer view keeps whatever the
        // factory gave it.
        this(factory, null, viewType);
    }

    public FooterAdapter(@NonNull final LayoutInflater inflater, @LayoutRes final int layout, int viewType) {
        this(new sova.x.functions.ViewFactory<View, ViewGroup>() {
            @Override
            public final View create(ViewGroup parent) {
                // attachToRoot is false because the RecyclerView attaches the row itself; the
                // parent is passed only so the root's layout params are resolved.
                return inflater.inflate(layout, parent, false);
            }
        }, null, viewType);
    }

    public FooterAdapter(@NonNull sova.x.functions.ViewFactory<View, ViewGroup> factory, @Nullable sova.x.functions.Action2 footerBinder, int viewType) {
        this.factory = factory;
        this.footerBinder = footerBinder;
        this.viewType = viewType;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is ignored; every holder comes from the one factory.
        return new UsableRecyclerView.ViewHolder(factory.create(parent));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (footerBinder != null) {
            // The action gets neither the holder nor the position, so it must keep its own
            // reference to the view it updates.
            footerBinder.run();
        }
    }

    @Override
    public final int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public final long getItemId(int position) {
        // For example, view type 3 gives id -3, and view type 0 gives id 0.
        return -viewType;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        // A full reload is used because the count flips between 0 and 1.
        notifyDataSetChanged();
    }
}
