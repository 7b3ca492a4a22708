/*
 * A row holder that binds one item through an ItemBinder and routes click and long-click events to
 * listeners keyed by view id. The constructor sets itself as listener on the root view (for
 * View.NO_ID) or on the child view found under each key, then asks the binder once for a ViewList.
 * Each bindAt rewinds that list and passes it with the item, so the binder reads the views in the
 * order its createHolder added them. ViewHolderBuilder holds the configuration and hands the same
 * binder and listener maps to every holder it builds.
 */
package com.vk.music.view.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.brasavel.appkit.views.UsableRecyclerView;

public final class ItemViewHolder<Item> extends UsableRecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private final ItemBinder<Item> binder;
    /**
     * Keys are view ids, and View.NO_ID stands for the row's root view. May be null when no
     * listener was added.
     */
    private final SparseArray<ItemClickListener<Item>> clickListeners;
    private final SparseArray<ItemLongClickListener<Item>> longClickListeners;

    private Item item = null;
    /**
     * Position -1 marks a holder that has not been bound yet.
     */
    private int position = -1;
    private ViewList views;

    public ItemViewHolder(View itemView, ItemBinder<Item> binder, SparseArray<ItemClickListener<Item>> clickListeners,
                   SparseArray<ItemLongClickListener<Item>> longClickListeners) {
        super(itemView);

        this.binder = binder;
        this.clickListeners = clickListeners;
        if (clickListeners != null) {
            for (int i = 0; i < clickListeners.size(); i++) {
                int id = clickListeners.keyAt(i);
                final View view;
                // View.NO_ID wires the root itself, since findViewById cannot look up that id.
                if (id == View.NO_ID) {
                    view = itemView;
                } else {
                    view = itemView.findViewById(id);
                }
                // Ids absent from this layout are skipped without error.
                if (view != null) {
                    view.setOnClickListener(this);
                }
            }
        }

        this.longClickListeners = longClickListeners;
        if (longClickListeners != null) {
            for (int i = 0; i < longClickListeners.size(); i++) {
                int id = longClickListeners.keyAt(i);
                final View view;
                if (id == View.NO_ID) {
                    view = itemView;
                } else {
                    view = itemView.findViewById(id);
                }
                if (view != null) {
                    view.setOnLongClickListener(this);
                }
            }
        }

        // Built once per holder and reused on every bind.
        views = binder.createHolder(itemView);
    }

    @Override
    public final void onClick(View v) {
        // Clicks before the first bind are dropped because the item is still null. The position
        // passed on is the one from the last bind, not a live adapter position.
        if (clickListeners != null && item != null) {
            // The listener is looked up by the clicked view's own id; when none is registered under
            // it, the root listener registered under View.NO_ID is used.
            clickListeners.get(v.getId(), clickListeners.get(View.NO_ID))
                    .onClick2(v, item, position);
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (longClickListeners != null && item != null) {
            // The listener's result tells Android whether the long click was consumed. An unbound
            // holder reports false.
            return longClickListeners.get(v.getId(), longClickListeners.get(View.NO_ID))
                    .onLongClick2(v, item, position);
        }
        return false;
    }

    public final void rebind() {
        // Does nothing before the first bind.
        if (item != null && position != -1) {
            bindAt(item, position);
        }
    }

    public final void bindItem(@NonNull Item item) {
        // Swaps in a new item at the last bound position. It is ignored on a holder that was never
        // bound.
        if (position != -1) {
            bindAt(item, position);
        }
    }

    @CallSuper
    public final void bindAt(@NonNull Item item, int position) {
        this.item = item;
        this.position = position;
        // reset rewinds the list's iterator. Without it, a second bind would call next past the
        // last view and throw NoSuchElementException.
        this.binder.bind(views.reset(), item, position);
    }

    // region interfaces

    public interface ItemBinder<Item> {
        /**
         * Called once per holder. The order in which views are added must match the order of
         * next() calls in bind.
         */
        @NonNull
        ViewList createHolder(@NonNull View itemView);

        void bind(@NonNull ViewList holder, @NonNull Item item, int position);
    }

    public interface ItemClickListener<Item> {
        /**
         * Receives the clicked view, the bound item and its bound position.
         */
        void onClick2(@NonNull View view, @NonNull Item item, int position);
    }

    public interface ItemLongClickListener<Item> {
        /**
         * The return value reports whether the long click was consumed.
         */
        boolean onLongClick2(@NonNull View view, @NonNull Item item, int position);
    }

    // endregion

    public static final class ViewHolderBuilder<Item> {
        /**
         * 0 means unset, and build rejects it.
         */
        private int layout;
        private ItemBinder<Item> binder;
        private ViewCreatedListener viewCreated;
        /**
         * The same map instance goes to every holder. A listener added after a holder exists lands
         * in the shared map, but that holder's views were wired only for the keys present when it
         * was built.
         */
        private SparseArray<ItemClickListener<Item>> clickListeners;
        private SparseArray<ItemLongClickListener<Item>> longClickListeners;

        public interface ViewCreatedListener {
            void onViewCreated(View view);
        }

        public final ViewHolderBuilder<Item> setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public final ViewHolderBuilder<Item> setViewCreated(ViewCreatedListener viewCreated) {
            this.viewCreated = viewCreated;
            return this;
        }

        public final ViewHolderBuilder<Item> setBinder(ItemBinder<Item> binder) {
            this.binder = binder;
            return this;
        }

        public final ViewHolderBuilder<Item> addClickListener(int id, ItemClickListener<Item> listener) {
            if (clickListeners == null) {
                clickListeners = new SparseArray<>();
            }
            // A second listener for the same id replaces the first.
            clickListeners.put(id, listener);
            return this;
        }

        public final ViewHolderBuilder<Item> addLongClickListener(int id, ItemLongClickListener<Item> listener) {
            if (longClickListeners == null) {
                longClickListeners = new SparseArray<>();
            }
            longClickListeners.put(id, listener);
            return this;
        }

        final ItemViewHolder<Item> build(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            // Both checks throw NullPointerException, including the one for the layout id.
            if (layout == 0) {
                throw new NullPointerException("layout must not be 0");
            }
            if (binder == null) {
                throw new NullPointerException("binder must not be null");
            }

            //делаем инфлейт и вызываем обработчик после создания для дальнейшей работы с корневой view, например для установки внешних событий
            final View view = inflater.inflate(layout, parent, false);
            // Runs on the inflated root before the holder is built. A root click listener set here
            // is replaced if a View.NO_ID click listener is registered, because the holder
            // constructor calls setOnClickListener on the root.
            if (viewCreated != null) {
                viewCreated.onViewCreated(view);
            }

            return new ItemViewHolder<>(view, binder, clickListeners, longClickListeners);
        }
    }
}
