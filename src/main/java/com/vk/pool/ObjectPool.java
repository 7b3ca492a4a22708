/*
 * Keeps items on a last-in first-out stack; poll pops the top item, or asks the factory for a new
 * one when the stack is empty. Items sit in linked nodes, and popped nodes go onto a free list
 * starting at head so that add can reuse them. tailLock guards the item stack and headLock guards
 * the free list; add and poll take headLock while holding tailLock. update replaces, pushes or
 * pops the top item within one tailLock section.
 */
package com.vk.pool;

public final class ObjectPool<E> {

    public interface Transformer<E> {
        E transform(E item);
    }

    /** Empty node cache */
    /** Makes a new item when the pool is empty. */
    public interface Factory<E> {
        E create();
    }

    /**
     * Called by poll only when no items are stored.
     */
    private final Factory<E> factory;

    public ObjectPool(Factory<E> factory) {
        this.factory = factory;
    }

    private ObjectPool<E>.Node<E> head = null;
    private final Object headLock = new Object();

    /** Most recently added item */
    private ObjectPool<E>.Node<E> tail = null;
    private final Object tailLock = new Object();

    private final class Node<E> {
        private E value = null;
        private ObjectPool<E>.Node<E> next = null;
    }

    /**
     * Reuses a free-list node if one exists, otherwise allocates one; add calls it while holding
     * tailLock.
     */
    private ObjectPool<E>.Node<E> obtainNode() {
        if (head == null) {
            return new Node<>();
        }
        synchronized (headLock) {
            Node<E> instance = head;
            head = instance.next;
            return instance;
        }
    }

    private void recycleNode(ObjectPool<E>.Node<E> node) {
        synchronized (headLock) {
            node.next = head;
            // Clearing the value stops the free list from holding on to items.
            node.value = null;
            head = node;
        }
    }

    public final void add(E value) {
        synchronized (tailLock) {
            Node<E> node = obtainNode();
            node.value = value;
            node.next = tail;
            tail = node;
        }
    }

    public final E poll() {
        synchronized (tailLock) {
            if (tail == null) {
                // The factory item is returned directly and nothing is stored.
                return factory.create();
            } else {
                ObjectPool<E>.Node<E> node = tail;
                tail = tail.next;

                E value = node.value;
                recycleNode(node);

                return value;
            }
        }
    }

    public final void update(Transformer<E> function) {
        synchronized (tailLock) {
            // The function receives null when the pool is empty. A null result pops the top item,
            // and on an empty pool this creates and discards a factory item. A non-null result
            // replaces the top item in place, or is pushed if the pool is empty. poll and add lock
            // tailLock again, which Java's reentrant monitors allow.
            E transform = function.transform(tail == null ? null : tail.value);
            if (transform == null) {
                poll();
            } else {
                if (tail == null) {
                    add(transform);
                } else {
                    tail.value = transform;
                }
            }
        }
    }

    public final boolean isEmpty() {
        return tail == null;
    }

    public final void clear() {
        Node<E> node;
        // Detaches the whole stack under tailLock, then recycles the nodes outside it.
        synchronized (tailLock) {
            node = tail;
            tail = null;
        }
        while (node != null) {
            // recycling rewires node.next, so read it first
            Node<E> nextNode = node.next;
            recycleNode(node);
            node = nextNode;
        }
    }
}
