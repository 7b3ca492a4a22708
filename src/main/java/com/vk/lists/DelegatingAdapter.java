/*
 * Interleaves delegate rows with a list of items: each placed delegate occupies a null entry in
 * the item list, and a position-keyed map records which delegate owns which null. The adapter
 * observes its own change events and calls updateRange on a window around each change. updateRange
 * removes the null slots inside that window, then asks each unplaced delegate in turn whether it
 * fits at the start, at the end or between two neighbours. getItemViewType, onCreateViewHolder and
 * onBindViewHolder route null positions to their delegate and all other positions to the abstract
 * item methods.
 */
package com.vk.lists;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public abstract class DelegatingAdapter<T> extends ItemListAdapter<T, RecyclerView.ViewHolder> {

    private final ArrayList<AdapterDelegate<T>> delegates = new ArrayList<>();
    /**
     * Keys are list positions of null slots, not view types. Every insert or removal before a key
     * must shift it, which shiftDelegateKeys does.
     */
    private final SparseArray<AdapterDelegate<T>> delegatesByViewType = new SparseArray<>();

    public abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(RecyclerView.ViewHolder holder, int position);

    public abstract int itemType(int position);

	/**
	 * Runs at the end of each updateRange pass that gets past the early returns, whether or not
	 * anything was placed.
	 */
	public void onItemsUpdated() {

	}

    public DelegatingAdapter() {
        registerAdapterDataObserver(dataObserver);
    }

    /**
     * Each range event is widened by 10 positions on both sides, so delegates next to the change
     * are matched again. For example, 2 items inserted at 5 give updateRange(-5, 17), which is
     * later clamped to the list bounds. Whole-set changes and moves recompute everything.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        final int offset = 10;

        @Override
        public final void onChanged() {
            refresh();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            updateRange(positionStart - offset, positionStart + itemCount + offset);
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            updateRange(positionStart - offset, positionStart + itemCount + offset);
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            updateRange(positionStart - offset, positionStart + itemCount + offset);
        }

        @Override
        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refresh();
        }
    };

    /**
     * Adding a delegate that is already present does nothing. Otherwise the whole list is matched
     * again so the new delegate can find a place.
     */
    public final void addDelegate(@NonNull AdapterDelegate<T> delegate) {
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
            refresh();
        }
    }

    public final void removeDelegate(@NonNull AdapterDelegate<T> delegate) {
        if (delegates.remove(delegate)) {
            refresh();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only delegates currently placed in the list are scanned, so a view type belonging to an
        // unplaced delegate falls through to createItemHolder.
        for (int i = 0; i < delegatesByViewType.size(); i++) {
            AdapterDelegate<T> del = delegatesByViewType.valueAt(i);
            if (del.getViewType() == viewType) {
                return del.createViewHolder(parent);
            }
        }
        return createItemHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItem(position) != null) {
            this.bindItem(holder, position);
        } else {
            AdapterDelegate<T> del = delegatesByViewType.get(position);
            if (del != null) {
                del.bindViewHolder(holder);
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        if (getItem(position) != null) {
            return itemType(position);
        } else {
            AdapterDelegate<T> del = delegatesByViewType.get(position);
            if (del != null) {
                return del.getViewType();
            } else {
                // A null entry with no delegate at its position gets Integer.MAX_VALUE.
                // onCreateViewHolder passes that on to createItemHolder unless a placed delegate
                // reports the same type.
                return Integer.MAX_VALUE;
            }
        }
    }

    public final void refresh() {
        updateRange(0, items.items.size());
    }

    private final ArrayList<AdapterDelegate<T>> pendingDelegates = new ArrayList<>();
    private boolean isUpdating = false;

    public final void updateRange(int start, int end) {
        // Guards against reentry: the inserts and removals below emit change events that return
        // here through dataObserver and must be ignored.
        if (isUpdating) {
            return;
        }

        if (delegates.size() == 0 || getSize() == 0) {
            return;
        }

        isUpdating = true;

        // This is an alias of the backing list, so its size follows each removeAt and insert made
        // through this.items below.
        final List<T> items = this.items.items;

        if (start < 0) {
            start = 0;
        }

        if (end > items.size()) {
            end = items.size();
        }

        // Holds the delegates still to be placed. Those that keep a slot outside the range are
        // dropped from it, so each delegate appears at most once.
        pendingDelegates.clear();
        for (int i = 0; i < delegates.size(); i++) {
            pendingDelegates.add(delegates.get(i));
        }

        // Null entries are delegate slots: drop those inside the range, keep the rest placed
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) == null) {
                // A null at index end counts as inside the range, because the test is i > end.
                if (i > end || i < start) {
                    pendingDelegates.remove(delegatesByViewType.get(i));
                } else {
                    end--;
                    this.items.removeAt(i);
                    delegatesByViewType.remove(i);
                    shiftDelegateKeys(i + 1, -1);
                }
            }
        }

        // end is inclusive and grows by one for each inserted slot. Example: with items [A, B, C]
        // and one delegate D whose matchesAt accepts prev == A, matchesFirst(A) fails at i = 0. At
        // i = 1 D matches, the map becomes {1: D}, the list becomes [A, null, B, C], and the loop
        // stops because no delegate is pending.
        for (int i = start; i <= end && i <= items.size() && pendingDelegates.size() > 0; i++) {
            if (i == 0) {
                T next = i < items.size() ? items.get(i) : null;
                AdapterDelegate<T> del = null;
                for (int j = 0; j < pendingDelegates.size(); j++) {
                    if (pendingDelegates.get(j).matchesFirst(next)) {
                        del = pendingDelegates.remove(j);
                        break;
                    }
                }
                if (del != null) {
                    shiftDelegateKeys(i, 1);
                    delegatesByViewType.put(i, del);
                    this.items.insert(i, null);
                    end++;
                }
                continue;
            } else if (i == items.size()) {
                T prev = i > 0 ? items.get(i - 1) : null;
                AdapterDelegate<T> del = null;
                for (int j = 0; j < pendingDelegates.size(); j++) {
                    if (pendingDelegates.get(j).matchesLast(prev)) {
                        del = pendingDelegates.remove(j);
                        break;
                    }
                }
                if (del != null) {
                    delegatesByViewType.put(i, del);
                    this.items.insert(i, null);
                    end++;
                }
                continue;
            }

            T prev = null;
            int prevPos = -1;

            if (i > 0) {
                prevPos = i - 1;
                prev = items.get(prevPos);
            }

            T next = null;
            int nextPos = -1;

            if (i < items.size()) {
                nextPos = i;
                next = items.get(nextPos);
            }

            AdapterDelegate<T> del = null;
            for (int j = 0; j < pendingDelegates.size(); j++) {
                if (pendingDelegates.get(j).matchesAt(prev, next, prevPos, nextPos)) {
                    del = pendingDelegates.remove(j);
                    break;
                }
            }
            if (del != null) {
                shiftDelegateKeys(i, 1);
                delegatesByViewType.put(i, del);
                this.items.insert(i, null);
                end++;
            }
        }

        onItemsUpdated();

        isUpdating = false;
    }

    /**
     * Rebuilds the map in a fresh SparseArray so that shifted keys cannot overwrite entries not
     * yet moved. For example, {1: D, 3: E} shifted from 2 by +1 gives {1: D, 4: E}.
     */
    private void shiftDelegateKeys(int from, int delta) {
        SparseArray<AdapterDelegate<T>> shifted = new SparseArray<>();
        for (int k = 0; k < delegatesByViewType.size(); k++) {
            int key = delegatesByViewType.keyAt(k);
            shifted.put(key >= from ? key + delta : key, delegatesByViewType.valueAt(k));
        }
        delegatesByViewType.clear();
        for (int k = 0; k < shifted.size(); k++) {
            delegatesByViewType.put(shifted.keyAt(k), shifted.valueAt(k));
        }
    }

    /**
     * The matching callbacks receive the neighbouring entries, which can be null where another
     * delegate's slot lies next to the position. prevPosition is the index before the candidate
     * slot and nextPosition is the slot's own index.
     */
    public interface AdapterDelegate<T> {
        boolean matchesFirst(T next);

        boolean matchesLast(T prev);

        boolean matchesAt(T prev, T next, int prevPosition, int nextPosition);

        void bindViewHolder(RecyclerView.ViewHolder holder);

        RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

        int getViewType();
    }
}
