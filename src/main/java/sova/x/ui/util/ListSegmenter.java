/*
 * Presents a single list as a Segmenter with no sections, no footer and no paging. A null list
 * reads as empty for the counts.
 */
package sova.x.ui.util;

import android.support.annotation.Nullable;

import java.util.List;

public final class ListSegmenter implements Segmenter {
    @Override
    public final void loadMore() {
    }

    @Override
    public final int getCount() {
        // Zero when no list has been set or after clear.
        return items == null ? 0 : items.size();
    }

    @Override
    public final int getSectionCount() {
        // Sections are not used
        return 0;
    }

    @Override
    public final int getSectionSize(int section) {
        // Any section index reports the full list size, since the whole list acts as one block.
        return items == null ? 0 : items.size();
    }

    @Override
    public final int getSectionIndex(int position) {
        // Sections are not used
        return 0;
    }

    @Override
    public final int getSectionStart(int section) {
        // Sections are not used
        return 0;
    }

    /**
     * Reads straight from the stored list; the cast to T is unchecked.
     */
    @Override
    public final <T> T getItem(int position) {
        return (T) items.get(position);
    }

    @Override
    public final CharSequence getSectionTitle(int position) {
        // Sections are not used
        return null;
    }

    @Override
    public final boolean isSectionHeader(int position) {
        // Sections are not used
        return false;
    }

    @Nullable
    @Override
    public final Footer getFooter() {
        return null;
    }

    public final void clear() {
        items = null;
    }

    /**
     * Keeps the caller's list by reference and returns this for chaining.
     */
    public final ListSegmenter setItems(List items) {
        this.items = items;
        return this;
    }

    private List items;
}
