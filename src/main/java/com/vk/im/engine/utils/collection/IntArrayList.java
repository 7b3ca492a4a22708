/*
 * Growable list of primitive ints backed by an int array that grows by half again, in the manner
 * of java.util.ArrayList. Only the first size slots are live. Removal and clear set vacated slots
 * back to zero. A shared empty array marks lists built by the no-argument constructor, and those
 * get at least 10 slots on their first growth. Lookups scan linearly, while insert and removal
 * shift the tail with System.arraycopy.
 */
package com.vk.im.engine.utils.collection;

import android.support.annotation.NonNull;

import com.vk.im.engine.utils.JoinUtils;

import java.io.Serializable;
import java.util.Arrays;

public class IntArrayList implements IntList, Serializable {
    static final long serialVersionUID = -3829940375012763820L;

    public static IntArrayList of(int value1) {
        IntArrayList list = new IntArrayList(1);
        list.add(value1);
        return list;
    }

    /**
     * The values are copied, so later writes to the argument array do not reach the list.
     */
    public static IntArrayList fromArray(@NonNull int[] array) {
        IntArrayList list = new IntArrayList(array.length);
        System.arraycopy(array, 0, list.elements, 0, array.length);
        list.size = array.length;
        return list;
    }

    /**
     * Compared by identity in ensureCapacity and ensureCapacityInternal to recognise a list from
     * the no-argument constructor. An IntArrayList(0) gets its own zero-length array and does not
     * count.
     */
    private static final int[] emptyElements = {};

    /**
     * The array length is the capacity. Slots from size up to the length are unused and hold zero.
     */
    private int[] elements;
    private int size;

    public IntArrayList(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }
        this.elements = new int[initialCapacity];
    }

    public IntArrayList() {
        elements = emptyElements;
    }

    @Override
    public final void ensureCapacity(int minCapacity) {
        // For the shared empty array, a request of 10 or less is ignored because the first add
        // allocates 10 anyway. Any other array is passed to grow for any positive request, and
        // grow only acts when the request exceeds the current length.
        int minExpand = (elements != emptyElements)
                ? 0
                : 10;

        if (minCapacity > minExpand) {
            grow(minCapacity);
        }
    }

    private void ensureCapacityInternal(int minCapacity) {
        // Example: the first add on a no-argument list calls this with 1 and grows to 10. An
        // IntArrayList(0) instead grows to 1, 2, 3, 4, 6, 9 and so on.
        grow(elements == emptyElements
                ? Math.max(10, minCapacity)
                : minCapacity);
    }

    private void grow(int minCapacity) {
        int oldCapacity = elements.length;
        // Capacities are compared by subtraction, as in java.util.ArrayList, so a newCapacity that
        // overflowed to a negative number still reaches hugeCapacity. Example: oldCapacity 10 and
        // minCapacity 11 give 10 + 5 = 15.
        if (minCapacity - oldCapacity > 0) {
            int newCapacity = oldCapacity + (oldCapacity >> 1);
            if (newCapacity - minCapacity < 0) {
                newCapacity = minCapacity;
            }
            if (newCapacity - MAX_ARRAY_SIZE > 0) {
                newCapacity = hugeCapacity(minCapacity);
            }
            elements = Arrays.copyOf(elements, newCapacity);
        }
    }

    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private static int hugeCapacity(int minCapacity) {
        // A negative minCapacity can only come from int overflow of a size plus an increment, so
        // it is reported as OutOfMemoryError.
        if (minCapacity < 0) {
            throw new OutOfMemoryError();
        }
        return (minCapacity > MAX_ARRAY_SIZE)
                ? Integer.MAX_VALUE
                : MAX_ARRAY_SIZE;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final boolean isEmpty() {
        return size == 0;
    }

    @Override
    public final boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public final boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    @Override
    public final boolean doesNotContain(int value) {
        return !contains(value);
    }

    private int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (value == elements[i]) {
                return i;
            }
        }
        return -1;
    }

    public final int valueAt(int index) {
        // Only the upper bound is checked here. A negative index fails in the array access itself
        // with ArrayIndexOutOfBoundsException.
        if (index >= size) {
            throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
        }
        return elements[index];
    }

    @Override
    public final int get(int index) {
        return valueAt(index);
    }

    @Override
    public final void add(int value) {
        ensureCapacityInternal(size + 1);
        elements[size++] = value;
    }

    public final void insert(int index, int value) {
        // An index equal to size is allowed and appends the value.
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
        }
        ensureCapacityInternal(size + 1);
        // Shifts the tail right by one slot. When index equals size, nothing is copied.
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = value;
        size++;
    }

    @Override
    public final void addAll(@NonNull IntCollection collection) {
        // Reserves room for the whole collection once, so the per-element adds below do not grow
        // the array repeatedly.
        ensureCapacity(size + collection.size());
        for (int i = 0; i < collection.size(); ++i) {
            add(collection.get(i));
        }
    }

    public final int removeAt(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
        }

        int oldValue = elements[index];
        // Example: with size 5 and index 1, the three elements at indices 2 to 4 move left.
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elements[--size] = 0;

        return oldValue;
    }

    @Override
    public final boolean remove(int value) {
        // Only the first occurrence is removed. Later duplicates stay in the list.
        for (int index = 0; index < size; index++) {
            if (value == elements[index]) {
                int numMoved = size - index - 1;
                if (numMoved > 0) {
                    System.arraycopy(elements, index + 1, elements, index, numMoved);
                }
                elements[--size] = 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean removeAll(@NonNull IntCollection collection) {
        boolean removed = false;
        for (int i = 0; i < collection.size(); ++i) {
            // remove is called before the || so that every value is processed. If it came second,
            // short-circuiting would skip removals after the first success.
            removed = remove(collection.get(i)) || removed;
        }
        return removed;
    }

    @Override
    public final void clear() {
        // Capacity is kept. Only the live slots are reset to zero.
        for (int i = 0; i < size; i++) {
            elements[i] = 0;
        }
        size = 0;
    }

    private String outOfBoundsMessage(int index) {
        return "Index: "+ index + ", Size: "+ size;
    }

    @Override
    public final void forEach(@NonNull IntVisitor visitor) {
        for (int index = 0; index < size; index++) {
            visitor.accept(valueAt(index));
        }
    }

    @Override
    public final int[] toArray() {
        // Returns a new array trimmed to size that the caller may change freely.
        return Arrays.copyOf(elements, size);
    }

    @Override
    public final String join(@NonNull String separator) {
        return JoinUtils.join(this, separator);
    }

    @NonNull
    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int index = 0; index < size; index++) {
            sb.append(valueAt(index));
            sb.append(", ");
        }
        // Drops the trailing ", " after the last value, so [1, 2] rather than [1, 2, ].
        sb.setLength(sb.length() - 2);
        return sb.append(']').toString();
    }
}
