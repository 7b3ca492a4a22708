package sova.x.functions;

/** Something done with one value. */
public interface Action<T> {
    void accept(T t);
}
