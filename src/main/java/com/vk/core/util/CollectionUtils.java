/*
 * Collection helpers that treat a null collection as empty.
 */
package com.vk.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import sova.x.functional.Filter;

import java.util.Collection;
import java.util.List;

/**
 * Important methods to enhance collection utils
 */
public final class CollectionUtils {
    /**
     * Counts the elements for which the filter returns true; an empty list gives 0.
     */
    public static <T> int countMatching(@NonNull List<T> array, @NonNull Filter<T> filter) {
        int count = 0;
        for (T item : array) {
            if (filter.test(item)) {
                ++count;
            }
        }
        return count;
    }

    public static boolean isEmpty(@Nullable Collection collection) {
        // True for null as well as for a collection with no elements.
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(@Nullable Collection collection) {
        return !isEmpty(collection);
    }

    /**
     * Null counts as size 0.
     */
    public static int sizeOf(@Nullable Collection collection) {
        return collection != null ? collection.size() : 0;
    }
}
