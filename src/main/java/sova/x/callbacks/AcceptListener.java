package sova.x.callbacks;

/** Told that the item at position was accepted or declined. */
public interface AcceptListener<T, R> {
    void onAccept(T item, R accepted, int position);
}
