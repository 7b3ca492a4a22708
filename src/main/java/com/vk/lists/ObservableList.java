package com.vk.lists;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple observable list for recycler view data set.
 * Use to fill items into {@link ItemListAdapter}
 */
public final class ObservableList<T> {
	/**
	 * This list is public. Changing it directly notifies no observer.
	 */
	final public ArrayList<T> items;

	private final ArrayList<RecyclerView.AdapterDataObserver> observers = new ArrayList<>();

	public ObservableList() {
		this.items = new ArrayList<>();
	}

	/**
	 * Register observer for data changing
	 * @param observer - data set changes observer
	 */
	public final void registerObserver(RecyclerView.AdapterDataObserver observer) {
		// Duplicates are ignored, so each observer hears each change once, in registration order.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * Insert item into specific position in list
	 *
	 * @param position - position in list
	 * @param item     - item which inserts in list
	 */
	public void insert(int position, T item) {
		// The position must be within 0..size. Otherwise ArrayList throws before any observer is
		// notified.
		items.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * Insert array of item into specific position in list
	 *
	 * @param index     - position in list
	 * @param addItems - items which inserts in list
	 */
	public void insertAll(int index, List<T> addItems) {
		// The whole batch sends one range notification. An empty list still notifies, with a count
		// of 0.
		items.addAll(index, addItems);
		int count = addItems.size();
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onItemRangeInserted(index, count);
		}
	}

	public void append(T item) {
		items.add(items.size(), item);
		notifyItemInserted(items.size() - 1);
	}

	public void prepend(T item) {
		items.add(0, item);
		notifyItemInserted(0);
	}

	public void appendAll(List<T> addItems) {
		insertAll(items.size(), addItems);
	}

	public void prependAll(List<T> addItems) {
		insertAll(0, addItems);
	}

	/**
	 * This sends onChanged rather than ranges, so observers must treat it as a full reload.
	 */
	public void replaceAll(List<T> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyChanged();
	}

	/**
	 * This overwrites existing positions without growing the list. For example, start 5 with 3
	 * items changes positions 5 to 7.
	 */
	public void replaceRange(int start, List<T> items) {
		int count = 0;
		for (T item : items) {
			this.items.set(start + (count++), item);
		}
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onItemRangeChanged(start, count);
		}
	}

	/**
	 * Replace the first item matching the predicate
	 *
	 * @param predicate - which item need replace
	 * @param item      - what item need replace
	 */
	public void replaceWhere(ListUtils.Predicate2<T> predicate, T item) {
		// Only the first match is replaced.
		int i = ListUtils.indexOf(this.items, predicate);
		if (i >= 0) {
			this.items.set(i, item);
			notifyItemChanged(i);
		}
	}

	public void updateWhere(ListUtils.Predicate2<T> predicate, ListUtils.Mapper<T> map) {
		int i = ListUtils.indexOf(this.items, predicate);
		if (i >= 0) {
			// The mapper's result is stored and notified even if it is the same object.
			this.items.set(i, map.apply(this.items.get(i)));
			notifyItemChanged(i);
		}
	}

	/**
	 * Remove item in the specific position
	 *
	 * @param index position in list which need remove
	 */
	public void removeAt(int index) {
		items.remove(index);
		notifyItemRemoved(index);
	}

	public void removeRange(int index, int count) {
		// The same index is removed count times because later items shift down. For example, index
		// 2 with count 3 removes the original positions 2, 3 and 4.
		for (int i = 0; i < count; i++) {
			items.remove(index);
		}
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onItemRangeRemoved(index, count);
		}
	}

	/**
	 * Remove the first item matching the predicate
	 *
	 * @param predicate remove first if exist
	 */
	public void removeWhere(ListUtils.Predicate2<T> predicate) {
		int index = ListUtils.indexOf(items, predicate);
		if (index >= 0) {
			items.remove(index);
			notifyItemRemoved(index);
		}
	}

	/**
	 * Clear list
	 */
	public void clear() {
		items.clear();
		notifyChanged();
	}

	/**
	 * @return count of items in own list
	 */
	public int size() {
		return items.size();
	}

	public T get(int index) {
		// An out-of-range index returns null, the same value as a stored null.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/**
	 * Marker interface with no methods.
	 */
	public interface ListMarker {

	}

	public final void notifyChanged() {
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onChanged();
		}
	}

	private void notifyItemChanged(int position) {
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onItemRangeChanged(position, 1);
		}
	}

	private void notifyItemInserted(int position) {
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onItemRangeInserted(position, 1);
		}
	}

	private void notifyItemRemoved(int position) {
		for (int i = 0, size = observers.size(); i < size; i++) {
			observers.get(i).onItemRangeRemoved(position, 1);
		}
	}

}
