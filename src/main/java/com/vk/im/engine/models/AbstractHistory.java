/*
 * Holds one page of a history list, together with four flags and an expired-id set, as the shared
 * base state for concrete history types that pass themselves as H. The capacity constructor
 * allocates an empty ArrayList and an empty IntArraySet. copyFrom overwrites every field from
 * another page, and clear resets them all to empty and false. first and last read the ends of the
 * list, and equals and hashCode take in the list, all four flags and the expired set.
 */
package com.vk.im.engine.models;

import android.support.annotation.NonNull;

import com.vk.im.engine.utils.collection.IntArraySet;
import com.vk.im.engine.utils.collection.IntSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a history (dialogs or messages) in weight order, with whether more lies before and
 * after it on the server and in the cache, and the ids whose cached copy is expired.
 */
public abstract class AbstractHistory<T, H extends AbstractHistory<T, H>> {
    @NonNull
    public List<T> list;
    public boolean hasHistoryBefore;
    public boolean hasHistoryBeforeCached;
    public boolean hasHistoryAfter;
    public boolean hasHistoryAfterCached;
    @NonNull
    public IntSet expired;

    protected AbstractHistory(int capacity) {
        list = new ArrayList<>(capacity);
        expired = new IntArraySet();
    }

    /**
     * Only presizes the list to other's size, and all fields start empty and false. copyFrom is
     * what brings other's contents over.
     */
    protected AbstractHistory(@NonNull H other) {
        this(other.size());
    }

    /**
     * Replaces rather than merges. Both the list and the expired set are cleared before other's
     * elements are added, so the result matches other even when this page held more.
     */
    public void copyFrom(@NonNull H other) {
        list.clear();
        list.addAll(other.list);
        hasHistoryBefore = other.hasHistoryBefore;
        hasHistoryBeforeCached = other.hasHistoryBeforeCached;
        hasHistoryAfter = other.hasHistoryAfter;
        hasHistoryAfterCached = other.hasHistoryAfterCached;
        expired.clear();
        expired.addAll(other.expired);
    }

    public void clear() {
        list.clear();
        hasHistoryBefore = false;
        hasHistoryBeforeCached = false;
        hasHistoryAfter = false;
        hasHistoryAfterCached = false;
        expired.clear();
    }

    public final int size() {
        return list.size();
    }

    public final boolean isEmpty() {
        return list.isEmpty();
    }

    public final boolean isNotEmpty() {
        return !list.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty page, so check isNotEmpty first. The same holds
     * for last.
     */
    public final T first() {
        return list.get(0);
    }

    public final T last() {
        return list.get(list.size() - 1);
    }

    public final boolean isExpired(int id) {
        return expired.contains(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractHistory)) return false;
        AbstractHistory<?, ?> that = (AbstractHistory<?, ?>) o;
        return hasHistoryBefore == that.hasHistoryBefore
                && hasHistoryBeforeCached == that.hasHistoryBeforeCached
                && hasHistoryAfter == that.hasHistoryAfter
                && hasHistoryAfterCached == that.hasHistoryAfterCached
                && list.equals(that.list)
                && expired.equals(that.expired);
    }

    @Override
    public int hashCode() {
        int result = list.hashCode();
        result = 31 * result + (hasHistoryBefore ? 1 : 0);
        result = 31 * result + (hasHistoryBeforeCached ? 1 : 0);
        result = 31 * result + (hasHistoryAfter ? 1 : 0);
        result = 31 * result + (hasHistoryAfterCached ? 1 : 0);
        result = 31 * result + expired.hashCode();
        return result;
    }
}
