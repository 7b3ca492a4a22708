package sova.x.callbacks;

/** Called with one value. */
public interface Callback<T> {
    void run(T value);
}
