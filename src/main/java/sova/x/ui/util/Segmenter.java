package sova.x.ui.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Source of sectioned list items
 */
public interface Segmenter {
    /** Total list items size */
    int getCount();

    /** Total list sections count */
    int getSectionCount();

    /** List items at section (header not included, only items) */
    int getSectionSize(int section);

    /** First item index of section */
    int getSectionStart(int section);

    /** Section index of [item] at [position] */
    int getSectionIndex(int position);

    /** Item at [position] */
    <T> T getItem(int position);

    /** Section header title at [position] */
    CharSequence getSectionTitle(int position);

    /** Check if item at [position] is a section header */
    boolean isSectionHeader(int position);

    /**
     * Loads more (if available) items here
     */
    void loadMore();

    /**
     * Footer information UI entity: a state with an optional message.
     */
    @Nullable
    Footer getFooter();

    /**
     * Footer UI state. state is expected to be set; message may be null.
     */
    public static final class Footer {
        public enum State {Loading, Error, Message}
        @NonNull
        State state;
        @Nullable
        String message;
        @NonNull
        public final State getState() {
            return state;
        }
        @Override
        public final String toString() {
            // A null or empty message falls back to Object.toString, so the result is always a
            // non-null string.
            return TextUtils.isEmpty(message) ? super.toString() : message;
        }
    }
}
