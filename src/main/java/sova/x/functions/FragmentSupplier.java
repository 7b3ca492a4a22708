package sova.x.functions;

/** Hands out a value when asked. */
public interface FragmentSupplier<T> {
    T get();
}
