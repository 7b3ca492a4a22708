/*
 * Adapter for a list of typed rows, where each Item carries a view type, a payload handed to the
 * holder, and a grid span size. Every read goes through getItems, which uses the provider when one
 * was given and the adapter's own items list otherwise. setItems, replaceItem, addItems and
 * clearItems change only that own list, so they affect what is shown only when no provider is set.
 * Binding passes the payload to BaseHolder.setItem, so created holders must be BaseHolder
 * subclasses.
 */
package sova.ui.holder;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.ui.recyclerview.ItemFlagsProvider;

public abstract class ItemAdapter
        extends UsableRecyclerView.Adapter
        implements ItemFlagsProvider {

    public interface ItemsProvider {
        List<Item> getItems();
    }

    public final ItemsProvider provider;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder the subclass creates must be a BaseHolder, or this cast throws
        // ClassCastException.
        bindItem((BaseHolder) holder, position);
    }

    public static final class Item {
        private Item(int i, Object o, int span) {
            type = i;
            payload = o;
            this.span = span;
        }

        private Item(int i, Object o) {
            // Items built with create get span 0; the withSpan factories set 1, 2, 4 or 6.
            this(i, o, 0);
        }

        public final int type;
        public final Object payload;
        public int span;

        public static Item create(int type, Object payload) {
            return new Item(type, payload);
        }

        public static Item withSpanOne(int type, Object payload) {
            return new Item(type, payload, 1);
        }

        public static Item withSpanTwo(int type, Object payload) {
            return new Item(type, payload, 2);
        }

        public static Item withSpanFour(int type, Object payload) {
            return new Item(type, payload, 4);
        }

        public static Item withSpanSix(int type, Object payload) {
            return new Item(type, payload, 6);
        }
    }

    public List<Item> items = new ArrayList<>();

    public ItemAdapter() {
        provider = null;
    }

    public ItemAdapter(ItemsProvider provider) {
        this.provider = provider;
    }

    /**
     * A null list becomes a fresh empty list. A non-null list is kept by reference, so later
     * changes to it by the caller reach the adapter without a notify.
     */
    public final void setItems(List<Item> data) {
        if (data == null) {
            items = new ArrayList<>();
        }
        else {
            items = data;
        }

        notifyDataSetChanged();
    }

    public final void replaceItem(Item current, Item replacement) {
        // Item does not override equals, so this finds the same instance, not an equal one; an
        // absent item gives -1 and nothing changes.
        int curIndex = items.indexOf(current);

        if (curIndex >= 0 && curIndex < items.size()) {
            items.set(curIndex, replacement);
            notifyItemChanged(curIndex);
        }
    }

    /**
     * Appends in place; with the flag false the caller must send its own change notification.
     */
    public final void addItems(Collection<Item> newData, boolean doNotifyDataSetChanged) {
        items.size();
        items.addAll(newData);
        if (doNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public final void clearItems(boolean doNotifyDataSetChanged) {
        items.clear();
        if (doNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    protected final List<Item> getItems() {
        // Chosen on every call, so a provider's list is read fresh for each count, type and bind.
        return provider == null ? items : provider.getItems();
    }

    /**
     * Subclasses may override to bind differently; the default passes only the payload, dropping
     * type and span.
     */
    public void bindItem(BaseHolder holder, int position) {
        holder.setItem(getItems().get(position).payload);
    }

    @Override
    public int getItemViewType(int index) {
        return getItems().get(index).type;
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public final int getSpanSize(int i) {
        return getItems().get(i).span;
    }
}
