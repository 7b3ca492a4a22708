package com.vk.attachpicker.holder;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.widget.GalleryItemView;
import com.vk.mediastore.MediaStoreEntry;

/**
 * One cell of the media grid: the entry's thumbnail and, when the grid is selectable, its check
 * (the entry's number in the picker's selection); a tap on the check selects or deselects it.
 */
public final class MediaHolder extends RecyclerView.ViewHolder implements GalleryItemView.CheckListener {

    @Nullable private final PickerIntents source;
    private final RecyclerView.Adapter adapter;
    private final GalleryItemView view;
    private int position;
    private MediaStoreEntry entry;

    public MediaHolder(Context context, @Nullable PickerIntents source, RecyclerView.Adapter adapter, boolean selectable) {
        super(new GalleryItemView(context));
        this.view = (GalleryItemView) itemView;
        this.source = source;
        this.adapter = adapter;
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setCheckListener(selectable && source != null ? this : null);
    }

    /** position is the entry's index in its list (the one the selection reports). */
    public void bind(int position, MediaStoreEntry entry) {
        this.position = position;
        this.entry = entry;
        int number = 0;
        if (source != null && source.isSelected(entry)) {
            number = source.getSelected().indexOf(entry) + 1;
        }
        view.bind(entry, number);
    }

    @Override
    public void onCheckClick() {
        if (source == null || entry == null) {
            return;
        }
        if (source.isSelected(entry)) {
            source.toggle(entry);
        } else {
            source.select(position, entry);
        }
        adapter.notifyDataSetChanged();
    }
}
