/*
 * Static helpers that build IntArrayList and IntArraySet from single values, boxed numbers or
 * Kotlin sequences, split an IntCollection into chunks, and return one shared empty list and set.
 */
package com.vk.im.engine.utils.collection;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

public final class IntCollections {
    private static final IntList emptyList = new EmptyIntList();
    private static final IntSet emptySet = new EmptyIntSet();

    public static IntArrayList of(int value) {
        IntArrayList list = new IntArrayList(1);
        list.add(value);
        return list;
    }

    public static <T extends Number> IntArrayList ofNumber(T value) {
        IntArrayList list = new IntArrayList(1);
        // Non-int numbers are narrowed by intValue, so a Long beyond the int range wraps.
        list.add(value.intValue());
        return list;
    }

    public static IntArrayList fromCollection(@NonNull Collection<? extends Number> collection) {
        IntArrayList list = new IntArrayList(collection.size());
        for (Number number : collection) {
            list.add(number.intValue());
        }
        return list;
    }
    public static <T extends Number> IntArrayList fromSequence(@NonNull Sequence<T> collection) {
        // The no-argument constructor is used because a sequence's length is unknown, so the first
        // add allocates 10 slots.
        IntArrayList list = new IntArrayList();
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next().intValue());
        }
        return list;
    }

    @NonNull
    public static IntSet getEmptySet() {
        return emptySet;
    }

    @NonNull
    public static IntList getEmptyList() {
        return emptyList;
    }

    @NonNull
    public static List<IntArrayList> partition(@NonNull IntCollection ids, int size) {
        if (ids.isEmpty()) {
            // An empty input returns the immutable Collections.emptyList() rather than a new list.
            return Collections.emptyList();
        } else {
            List<IntArrayList> partition = new ArrayList<>();
            IntArrayList currentList = null;
            for (int i = 0; i < ids.size(); ++i) {
                final int id = ids.get(i);
                if (currentList == null) {
                    currentList = new IntArrayList();
                    partition.add(currentList);
                }
                currentList.add(id);
                // A chunk is closed once it reaches size, and the next one is only created when
                // another id arrives, so no empty chunk is left at the end. Example: 5 ids with
                // size 2 give chunks of 2, 2 and 1. A size of 0 or less gives one id per chunk.
                if (currentList.size() >= size) {
                    currentList = null;
                }
            }
            return partition;
        }
    }

    public static <N extends Number> IntArraySet toIntSet(Collection<N> ids) {
        // Duplicates collapse, so the result may be smaller than ids.
        IntArraySet result = new IntArraySet(ids.size());
        for (Number id : ids) {
            result.add(id.intValue());
        }
        return result;
    }
}
