/*
 * Sorted, duplicate-free int set stored in an IntArrayList. add, contains and remove all locate a
 * value with binarySearch. Insertion at the point that binarySearch reports keeps the list
 * ascending, so get(i) returns the i-th smallest value. Capacity, iteration, join and toArray are
 * delegated to the list unchanged.
 */
package com.vk.im.engine.utils.collection;

import android.support.annotation.NonNull;

import com.vk.core.util.IntMath;

/**
 * AnMutableIntSet-like (IntSet) collection which keeps elements in an IntArrayList.
 * The elements are always sorted and don't contains any duplicates
 */

public final class IntArraySet implements IntSet {

    private final IntArrayList mList;

    public IntArraySet() {
        // Capacity 0 gives the list a zero-length array rather than the shared empty one, so early
        // adds grow it one slot at a time.
        this(0);
    }

    public IntArraySet(int capacity) {
        mList = new IntArrayList(capacity);
    }

    public IntArraySet(@NonNull IntCollection ints) {
        mList = new IntArrayList(ints.size());
        // Each value goes through add, so the input may be unsorted or hold duplicates.
        addAll(ints);
    }

    @Override
    public final int get(int index) {
        return mList.valueAt(index);
    }

    @Override
    public final boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public final boolean isNotEmpty() {
        return mList.isNotEmpty();
    }

    @Override
    public final int size() {
        return mList.size();
    }

    @Override
    public final boolean contains(int value) {
        final int index = binarySearch(value);
        return index >= 0;
    }

    @Override
    public final boolean doesNotContain(int value) {
        return !contains(value);
    }

    @Override
    public final void add(int id) {
        final int index = binarySearch(id);
        if (index < 0) {
            // Decodes the insertion point. Example: in [2, 5, 9], searching for 6 returns -3,
            // which gives insert index 2 and the list [2, 5, 6, 9]. A value already present is
            // left alone.
            mList.insert(-(index + 1), id);
        }
    }

    public final void addIf(int id, boolean condition) {
        if (condition) {
            add(id);
        }
    }

    @Override
    public final void addAll(@NonNull IntCollection ids) {
        for (int i = 0; i < ids.size(); ++i) {
            final int id = ids.get(i);
            add(id);
        }
    }

    @Override
    public final boolean remove(int id) {
        final int index = binarySearch(id);
        if (index >= 0) {
            mList.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(@NonNull IntCollection ids) {
        boolean removed = false;
        for (int i = 0; i < ids.size(); ++i) {
            final int id = ids.get(i);
            // The non-short-circuit |= makes sure remove runs for every id.
            removed |= remove(id);
        }
        return removed;
    }

    @Override
    public final void forEach(@NonNull IntVisitor visitor) {
        mList.forEach(visitor);
    }

    @Override
    public final String join(@NonNull String separator) {
        return mList.join(separator);
    }

    @Override
    public final void ensureCapacity(int minCapacity) {
        mList.ensureCapacity(minCapacity);
    }

    @Override
    public final void clear() {
        mList.clear();
    }

    @NonNull
    @Override
    public final int[] toArray() {
        return mList.toArray();
    }

    @Override
    public final String toString() {
        return "IntArraySet{" +
                "mList=" + mList +
                '}';
    }

    private int binarySearch(int id) {
        int low = 0;
        int high = mList.size() - 1;

        while (low <= high) {
            // The unsigned shift halves low + high correctly even if the sum overflows int.
            final int mid = (low + high) >>> 1;
            final int midVal = mList.valueAt(mid);

            final int compare = IntMath.compare(midVal, id);
            if (compare < 0) {
                low = mid + 1;
            } else if (compare > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // Returns the insertion point encoded as -(low + 1), so it is always negative and never
        // clashes with a found index. Example: for an empty list this is -1.
        return -(low + 1);  // key not found.
    }


}
