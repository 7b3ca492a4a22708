package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An ordered list of a row's views, read back in insertion order through next(). Callers must
 * consume views in the same order they were added.
 */
public final class ViewList {
    private List<View> views;
    private Iterator<View> iterator;

    public final ViewList add(View view) {
        if (views == null) {
            views = new LinkedList<>();
        }
        views.add(view);
        // a list read right after it is built starts at its first view
        iterator = views.iterator();
        return this;
    }

    /**
     * Unchecked cast to the caller's expected type. A mismatch in order surfaces as a
     * ClassCastException.
     */
    public final <T extends View> T next() {
        return (T) iterator.next();
    }

    // applies the action to every view whose id is not in the given list
    public final void forEachExcept(@Nullable int[] except, @NonNull sova.x.functions.Action<View> action) {
        for (View view : views) {
            boolean skip = false;
            if (except != null) {
                for (int id : except) {
                    if (id == view.getId()) {
                        skip = true;
                        break;
                    }
                }
            }
            if (!skip) {
                action.accept(view);
            }
        }
    }

    /**
     * Called before every bind so that next() starts again from the first view.
     */
    final ViewList reset() {
        this.iterator = views.iterator();
        return this;
    }
}
