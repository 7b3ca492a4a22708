package sova.x.callbacks;

/**
 * Told when the checkbox of a row (UserHolder's checkable row) is turned on or off, with the row's
 * item.
 */
public interface ProfileCheckListener<T> {
    void onCheckedChanged(T item, boolean checked);
}
