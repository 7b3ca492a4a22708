/*
 * Base RecyclerView adapter whose rows live in an ObservableList; the public mutators each forward
 * to one list operation, often wrapping a value in a ListUtils.equalTo predicate. No notify call
 * appears here, so the observer registered in the constructor, built from this adapter and a
 * DefaultListMarker, is the only link from list edits to the view. A retry empties the list.
 */
package com.vk.lists;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.vk.lists.ListUtils.Mapper;
import com.vk.lists.ListUtils.Predicate2;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter backed by an observable list of items
 *
 */
public abstract class ItemListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements RetryListener {

    protected final ObservableList<T> items = new ObservableList<>();

    /**
     * Hands out the live backing list, not a copy; edits made through it skip ObservableList's own
     * methods.
     */
    public ArrayList<T> getItems() {
        return items.items;
    }

    @Override
    public int getItemCount() {
        return items.items.size();
    }

    @SuppressWarnings("unused")
    public final void prependItem(int index, @NonNull T item) {
        items.insert(0, item);
    }

    @SuppressWarnings("unused")
    public final void insertItems(int index, @NonNull List<T> items) {
        this.items.insertAll(index, items);
    }

    @SuppressWarnings("unused")
    public final void addItem(@NonNull T item) {
        items.append(item);
    }

    @SuppressWarnings("unused")
    public final void removeItem(@NonNull T item) {
        items.prepend(item);
    }

    @SuppressWarnings("unused")
    public final void addItems(@NonNull List<T> items) {
        this.items.appendAll(items);
    }

    @SuppressWarnings("unused")
    public final void removeItems(@NonNull List<T> items) {
        this.items.prependAll(items);
    }

    @SuppressWarnings("unused")
    public final void replaceItemsAt(int index, @NonNull List<T> items) {
        this.items.replaceRange(index, items);
    }

    @SuppressWarnings("unused")
    public final void replaceItem(@NonNull T oldValue, @NonNull T newValue) {
        items.replaceWhere(ListUtils.equalTo(oldValue), newValue);
    }

    @SuppressWarnings("unused")
    public final void updateItem(@NonNull T item, Mapper<T> mapper) {
        items.updateWhere(ListUtils.equalTo(item), mapper);
    }

    @SuppressWarnings("WeakerAccess")
    public final void replaceItemWhere(@NonNull Predicate2<T> predicate, @NonNull T item) {
        items.replaceWhere(predicate, item);
    }

    @SuppressWarnings("WeakerAccess")
    public final void updateItemWhere(@NonNull Predicate2<T> predicate, @NonNull Mapper<T> mapper) {
        items.updateWhere(predicate, mapper);
    }

    @SuppressWarnings("unused")
    public final void removeItemAt(int index) {
        items.removeAt(index);
    }

    /**
     * Registered at construction, before any mutator can run.
     */
    public ItemListAdapter() {
        final DefaultListMarker marker = new DefaultListMarker();
        items.registerObserver(new AdapterObserver(this, marker));
    }

    public final void clear() {
        items.clear();
    }

    /**
     * A retry discards every loaded row, so the reload starts from an empty list.
     */
    @Override
    public void onRetry() {
        items.clear();
    }

    /**
     * Same value as getItemCount, but final so subclasses cannot change it.
     */
    public final int getSize() {
        return items.items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * The index comes from ListUtils.indexOf; findItem treats a negative result as no match.
     */
    public final int indexOfItem(@NonNull Predicate2<T> predicate) {
        return ListUtils.indexOf(items.items, predicate);
    }

    @SuppressWarnings("unused")
    public final void removeRange(int fromIndex, int count) {
        items.removeRange(fromIndex, count);
    }

    /**
     * Replaces the whole content in one replaceAll call rather than a clear followed by appends.
     */
    public final void setItems(@NonNull List<T> items) {
        this.items.replaceAll(items);
    }

    public final void removeItemByKey(@NonNull T item) {
        items.removeWhere(ListUtils.equalTo(item));
    }

    public final void removeItemWhere(@NonNull Predicate2<T> predicate) {
        items.removeWhere(predicate);
    }

    public final T findItem(@NonNull Predicate2<T> predicate) {
        // A negative index from ListUtils.indexOf means no match and gives null; otherwise the row
        // is read through items.get.
        int i = ListUtils.indexOf(items.items, predicate);
        return i >= 0 ? items.get(i) : null;
    }
}
