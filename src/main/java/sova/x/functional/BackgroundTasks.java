package sova.x.functional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sova.x.functions.ViewFactory;

/**
 * Helpers over collections for work done off the screen.
 */
public final class BackgroundTasks {

    private BackgroundTasks() {
    }

    /** The factory's result for each item, in order. */
    public static <R, A> List<R> map(Collection<A> items, ViewFactory<R, A> factory) {
        List<R> result = new ArrayList<>(items.size());
        for (A item : items) {
            result.add(factory.create(item));
        }
        return result;
    }

    /** Matches what both filters match. */
    public static <T> Filter<T> combine(final Filter<T> first, final Filter<T> second) {
        return new Filter<T>() {
            @Override
            public boolean test(T item) {
                return first.test(item) && second.test(item);
            }
        };
    }
}
