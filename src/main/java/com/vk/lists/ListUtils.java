/*
 * Provides small list helpers: equalTo builds a null-aware equality predicate, and indexOf scans a
 * list from the front for the first element a predicate accepts.
 */
package com.vk.lists;

import java.util.List;

public final class ListUtils {

    public interface Predicate2<T> {
        boolean test(T item);
    }

    public interface Mapper<T> {
        T apply(T from);
    }

    public static <T> Predicate2<T> equalTo(final T value) {
        return new Predicate2<T>() {
            @Override
            public final boolean test(T item) {
                // Two nulls match, and a null item never matches a non-null value.
                return (item == null && value == null) || (item != null && item.equals(value));
            }
        };
    }

    public static <T> int indexOf(List<T> list, Predicate2<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        // Returned when nothing matches, including for an empty list.
        return -1;
    }
}
