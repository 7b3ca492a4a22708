/*
 * Keeps the merged spans in one list sorted by start and guarded by the instance lock. add
 * rebuilds the whole list in one pass, and iteration walks a copy.
 */
package sova.app.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of inclusive ranges of longs (e.g. the bytes of a file already written), kept sorted; ranges that overlap or
 * touch are joined into one span.
 */
public final class RangeSet implements Iterable<RangeSet.Span> {
    private final List<Span> spans = new ArrayList<>();

    /** Adds from..to (both included). */
    public synchronized void add(long from, long to) {
        long start = Math.min(from, to);
        long end = Math.max(from, to);
        List<Span> kept = new ArrayList<>();
        for (Span s : spans) {
            // A span that ends at least two below start, or starts at least two above end, stays
            // apart; one that overlaps or touches is absorbed. With [1..3] and [10..12], add(4, 9)
            // absorbs both and leaves [1..12].
            if (s.end + 1 < start || end + 1 < s.start) {
                kept.add(s);
            } else {
                start = Math.min(start, s.start);
                end = Math.max(end, s.end);
            }
        }
        int at = 0;
        // Inserting before the first kept span that starts at or after the new start keeps the
        // list sorted.
        while (at < kept.size() && kept.get(at).start < start) {
            at++;
        }
        kept.add(at, new Span(start, end));
        spans.clear();
        spans.addAll(kept);
    }

    public synchronized int size() {
        return spans.size();
    }

    public synchronized void clear() {
        spans.clear();
    }

    @NonNull
    @Override
    public synchronized Iterator<Span> iterator() {
        // Iterates a snapshot, so an add during iteration neither changes nor breaks it.
        return new ArrayList<>(spans).iterator();
    }

    public static final class Span {
        private final long start;
        private final long end;

        Span(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public boolean contains(long value) {
            return value >= start && value <= end;
        }
    }
}
