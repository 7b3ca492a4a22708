package sova.x.ui.util;

import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps sections in one flat item list where each section's title is stored as an item directly
 * before that section's items. Sparse maps record each section's header index and item count
 * (header excluded), and the section of each row that was added through a section. For example,
 * adding [a,b] titled A and then [c] titled B gives items [A,a,b,B,c], starts {0:0, 1:3} and sizes
 * {0:2, 1:1}. Items appended through addItems get no section entry.
 */
public class SectionedList implements Segmenter {
    private final List<CharSequence> sectionTitles;
    /**
     * Holds titles and items mixed, so getItem can return a CharSequence title.
     */
    private final List items;
    /**
     * Maps a section index to the flat index of its header row.
     */
    private final SparseIntArray sectionStarts;
    /**
     * Maps a flat row index to its section; rows from addItems have no entry.
     */
    private final SparseIntArray itemSections;
    /**
     * Item counts per section, header excluded.
     */
    private final SparseIntArray sectionSizes;
    private int sectionCount;

    public SectionedList() {
        this.sectionTitles = new ArrayList();
        this.items = new ArrayList();
        this.sectionStarts = new SparseIntArray();
        this.itemSections = new SparseIntArray();
        this.sectionSizes = new SparseIntArray();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final int getSectionCount() {
        return this.sectionCount;
    }

    @Override
    public final int getSectionSize(int section) {
        // Returns 0 for an unknown section, the SparseIntArray default.
        return this.sectionSizes.get(section);
    }

    @Override
    public final int getSectionIndex(int item) {
        // Rows without an entry report section 0.
        return this.itemSections.get(item);
    }

    @Override
    public final int getSectionStart(int section) {
        return sectionStartOf(section, 0);
    }

    @Override
    public final <T> T getItem(int position) {
        return (T) this.items.get(position);
    }

    @Override
    public final CharSequence getSectionTitle(int section) {
        return this.sectionTitles.get(section);
    }

    @Override
    public final boolean isSectionHeader(int position) {
        // Using -1 as the default keeps unsectioned rows from matching. In the example above, row
        // 3 maps to section 1, whose start is 3, so it is a header; row 4 gives 3, so it is not.
        return sectionStartOf(position, -1) ==  position;
    }

    @Override
    @Nullable
    public final Footer getFooter() {
        return null;
    }

    /** Does nothing */
    @Override
    public final void loadMore() {}

    /**
     * endIndex is exclusive. The header row is placed at the current end of the list, followed by
     * items startIndex through endIndex - 1.
     */
    public final void addSectionRange(List items, CharSequence title, int startIndex, int endIndex) {
        int section = sectionTitles.size();
        int itemIndex = this.items.size();
        this.sectionTitles.add(title);
        this.sectionStarts.put(section, itemIndex);
        // The size counts items only, so the section spans size + 1 rows.
        this.sectionSizes.put(section, endIndex - startIndex);
        this.sectionCount++;
        itemIndex++;
        // The title goes in first, at the index that sectionStarts recorded.
        addItem(title, itemIndex - 1, section);
        while (startIndex < endIndex) {
            addItem(items.get(startIndex), itemIndex, section);
            itemIndex++;
            startIndex++;
        }
    }

    public final void addSection(List items, CharSequence title) {
        addSectionRange(items, title, 0, items.size());
    }

    /**
     * Appended rows have no section entries; clearOld wipes all sections as well as items.
     */
    public final void addItems(List items, boolean clearOld) {
        if (clearOld) {
            clear();
        }
        this.items.addAll(items);
    }

    private void addItem(Object item, int itemIndex, int section) {
        this.items.add(item);
        this.itemSections.put(itemIndex, section);
    }

    public final void clear() {
        this.sectionTitles.clear();
        this.items.clear();
        this.sectionStarts.clear();
        this.itemSections.clear();
        this.sectionSizes.clear();
        sectionCount = 0;
    }

    /**
     * Maps a row index to its section and then to that section's header index; def is returned if
     * either lookup misses.
     */
    private int sectionStartOf(int item, int def) {
        return this.sectionStarts.get(this.itemSections.get(item, def), def);
    }
}
