/*
 * Fills a SectionedList from a flat list. It can add an optional starred section and then one
 * section per run of equal keys after sorting. When sectioning is off, the items are appended as
 * plain rows with no headers.
 */
package sova.x.ui.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ListSections extends SectionedList {
    /**
     * Title of the starred section added ahead of the letter sections.
     */
    public static final CharSequence STAR = "\u2605"; //"★";

    public interface SectionKeyExtractor<T> {
        char extractKey(T item);
    }

    /**
     * Sorts and sections items using [keyExtractor]
     */
    public final <T> void sortAndSection(List<T> searchItems, Comparator<T> comparator,
                                         SectionKeyExtractor<T> keyExtractor, int starSectionSize, boolean needFS) {
        // When needFS is false, no sorting or sectioning happens and items are appended to
        // whatever is already present.
        if (needFS) {
            if (starSectionSize > 0 && !searchItems.isEmpty()) {
                // Taken before sorting, so the star section holds the first starSectionSize items
                // in their incoming order; the same items appear again in their letter sections.
                addSectionRange(searchItems, STAR, 0, Math.min(searchItems.size(), starSectionSize));
            }

            // Sort
            Collections.sort(searchItems, comparator);
            // Section
            char section = 0;
            int offset = 0;
            // Runs to size inclusive so that the last run is closed at i == size.
            for (int i = 0; i <= searchItems.size(); i++) {
                char c;
                boolean newSection = false;
                // Within the list a change of key closes the previous run. For keys A, A, B this
                // gives sections A over [0,2) and B over [2,3).
                if (i < searchItems.size()) {
                    c = keyExtractor.extractKey(searchItems.get(i));
                    newSection = section != c;
                } else {
                    // The '\0' sentinel forces the final section to be emitted and is never itself
                    // added as a section.
                    c = '\0';
                    newSection = true;
                }
                if (newSection) {
                    // Skips emitting on the first change, when no section has been opened yet.
                    if (section != '\0') {
                        addSectionRange(searchItems, String.valueOf(section), offset, i);
                    }
                    offset = i;
                    section = c;
                }
            }
        } else {
            addItems(searchItems, false/* not clear */);
        }
    }
}
