/*
 * Common contract for the primitive int containers IntArrayList and IntArraySet. Index-based get
 * together with size lets any implementation be walked by position, which is how the addAll and
 * removeAll methods in this package read their argument.
 */
package com.vk.im.engine.utils.collection;

import android.support.annotation.NonNull;

public interface IntCollection {
    boolean contains(int value);

    boolean doesNotContain(int value);

    int get(int index);

    boolean isEmpty();

    boolean isNotEmpty();

    int size();

    void add(int value);

    void addAll(@NonNull IntCollection collection);

    void clear();

    boolean remove(int value);

    boolean removeAll(@NonNull IntCollection collection);

    int[] toArray();

    String join(@NonNull String separator);

    void forEach(@NonNull IntVisitor visitor);

    void ensureCapacity(int minCapacity);

    /**
     * Callback for forEach. The shown implementations call it once per element in index order.
     */
    interface IntVisitor {
        void accept(int value);
    }
}
