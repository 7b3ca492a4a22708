/*
 * A RecyclerView adapter over its own in-memory list, with every row sharing one view type.
 * Holders come from an ItemViewHolder.ViewHolderBuilder. Binding casts each holder to
 * ItemViewHolder and calls bindAt with the item and its position. Each mutator edits the list and
 * sends the matching change notification, except swap. AdapterBuilder gathers the layout, binder,
 * listeners, id provider and view type into a lazily created ViewHolderBuilder, and build requires
 * that this builder exists.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

public final class ItemAdapter<Item> extends UsableRecyclerView.Adapter {
    /**
     * Items are copied in by setItems and append, so later changes to the caller's collection do
     * not reach this list.
     */
    private final List<Item> items = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * May be null, and then every row reports id 0.
     */
    private final IdProvider<Item> idProvider;
    private final ItemViewHolder.ViewHolderBuilder<Item> binder;
    private final int viewType;

    public ItemAdapter(LayoutInflater inflater, ItemViewHolder.ViewHolderBuilder<Item> binder, IdProvider<Item> idProvider, int viewType) {
        this.inflater = inflater;
        this.binder = binder;
        this.idProvider = idProvider;
        this.viewType = viewType;
    }

    // region get events

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public final long getItemId(int position) {
        // Looks up the item at the position and lets the provider map it. Without a provider, all
        // rows share id 0.
        if (idProvider != null) {
            return idProvider.getId(items.get(position));
        } else {
            return 0;
        }
    }

    // endregion

    // region mutator methods

    public final void setItems(@Nullable Collection<Item> items) {
        // The list is cleared first, so passing null empties the adapter.
        this.items.clear();

        if (items != null) {
            this.items.addAll(items);
        }

        // A full reload, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public final void swap(int firstPosition, int targetPosition) {
        // Out-of-range positions are ignored without error.
        if (0 <= firstPosition && firstPosition < items.size()
                && 0 <= targetPosition && targetPosition < items.size()) {
            // No notification is sent here, so the RecyclerView shows the old order until the
            // caller notifies it, for example with a move notification.
            Collections.swap(items, firstPosition, targetPosition);
        }
    }

    public final void append(@NonNull Collection<Item> items) {
        final int insertedSize = items.size();

        // An empty collection changes nothing and sends no notification.
        if (insertedSize != 0) {
            final int last = this.items.size();
            this.items.addAll(items);
            // For example, appending 3 items to 5 inserts at position 5 with count 3, which covers
            // positions 5 to 7.
            notifyItemRangeInserted(last, insertedSize);
        }
    }

    public final void prependAll(int fromPosition, @NonNull Collection<Item> items) {
        final int insertedSize = items.size();

        if (insertedSize != 0) {
            // Inserts at the head regardless of fromPosition. Prepending 2 items to 5 makes the
            // new ones positions 0 and 1 and shifts the old ones to 2 through 6.
            this.items.addAll(0, items);
            notifyItemRangeInserted(0, insertedSize);
        }
    }

    public final void removeItem(@NonNull Item item) {
        // indexOf matches by equals, so only the first equal item is removed. An item not found
        // changes nothing.
        final int index = this.items.indexOf(item);
        if (index != -1) {
            this.items.remove(index);
            notifyItemRemoved(index);
        }
    }

    // endregion

    // region creation methods

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is ignored. The builder throws at this point if its layout or item
        // binder was never set.
        return binder.build(inflater, parent);
    }

    /**
     * The cast holds because every holder comes from binder.build, which returns an
     * ItemViewHolder.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder<Item>) holder).bindAt(items.get(position), position);
    }

    // endregion

    public static final class AdapterBuilder<Item> {
        private final LayoutInflater inflater;
        private ItemViewHolder.ViewHolderBuilder<Item> binder;
        private IdProvider<Item> idProvider;
        private int viewType;

        public AdapterBuilder(@NonNull LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * The builder is created on the first setter call and then shared by all later calls, so
         * setters can run in any order.
         */
        private ItemViewHolder.ViewHolderBuilder<Item> ensureBinder() {
            if (binder == null) {
                return binder = new ItemViewHolder.ViewHolderBuilder<>();
            }
            return binder;
        }

        public final AdapterBuilder<Item> setLayout(int layout) {
            ensureBinder().setLayout(layout);
            return this;
        }

        public final AdapterBuilder<Item> setViewCreated(ItemViewHolder.ViewHolderBuilder.ViewCreatedListener viewCreated) {
            ensureBinder().setViewCreated(viewCreated);
            return this;
        }

        public final AdapterBuilder<Item> setBinder(ItemViewHolder.ItemBinder<Item> itemBinder) {
            ensureBinder().setBinder(itemBinder);
            return this;
        }

        public final AdapterBuilder<Item> addClickListener(int id, ItemViewHolder.ItemClickListener<Item> listener) {
            ensureBinder().addClickListener(id, listener);
            return this;
        }

        public final AdapterBuilder<Item> setClickListener(ItemViewHolder.ItemClickListener<Item> listener) {
            // Registers under View.NO_ID, which ItemViewHolder uses for the root view and as the
            // fallback listener for clicks on child views.
            ensureBinder().addClickListener(View.NO_ID, listener);
            return this;
        }

        public final AdapterBuilder<Item> addLongClickListener(int id, ItemViewHolder.ItemLongClickListener<Item> listener) {
            ensureBinder().addLongClickListener(id, listener);
            return this;
        }

        public final AdapterBuilder<Item> setIdProvider(IdProvider<Item> idProvider) {
            this.idProvider = idProvider;
            return this;
        }

        public final AdapterBuilder<Item> setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public final ItemAdapter<Item> build() {
            // Fails if no layout, binder or listener setter was called. A missing layout or item
            // binder is detected only when the first holder is built.
            if (binder == null) {
                throw new NullPointerException("viewHolderBuilder must not be null");
            }
            // The view type defaults to 0, and the id provider may be null.
            return new ItemAdapter<>(inflater, binder, idProvider, viewType);
        }
    }
}
