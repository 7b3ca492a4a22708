package sova.x.functional;

/**
 * Tells whether an item matches (e.g. the items CollectionUtils.countMatching counts).
 */
public interface Filter<T> {
    boolean test(T item);
}
