/*
 * Helpers over Android SparseArray that copy every entry of one array into another and collect an
 * array's keys into an IntSet. Both walk the source by position with keyAt and valueAt.
 */
package com.vk.im.engine.utils.collection;

import android.support.annotation.NonNull;
import android.util.SparseArray;

public final class SparseArrayUtils {
    public static <T> void putAll(@NonNull SparseArray<T> sparseArray, @NonNull SparseArray<T> prev2parent) {
        for (int i = 0; i < prev2parent.size(); ++i) {
            int prevId = prev2parent.keyAt(i);
            T role = prev2parent.valueAt(i);
            // put overwrites an existing key, so the second argument's value wins on a clash.
            sparseArray.put(prevId, role);
        }
    }

    public static void copyKeys(@NonNull SparseArray<?> sparseArray, @NonNull IntSet intSet) {
        for (int i = 0; i < sparseArray.size(); ++i) {
            int id = sparseArray.keyAt(i);
            // With an IntArraySet, keys that are already present are ignored.
            intSet.add(id);
        }
    }
}
