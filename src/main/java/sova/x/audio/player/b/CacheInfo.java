/*
 * Keeps the metadata of one cache file: its expected content length, an optional content type and
 * the set of byte spans already stored, persisted in a sidecar file next to the data file. save()
 * and load() write and read the same binary layout, and getMissingRanges() walks the stored spans
 * from offset 0 to split the content into alternating downloaded and not-downloaded pieces.
 * Callers change the public ranges set directly, so a save() is needed to make those changes
 * durable.
 */
package sova.x.audio.player.b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sova.x.audio.utils.ArtworkSize;
import sova.app.utils.RangeSet;

public final class CacheInfo {
    /**
     * Sidecar path, built from the data file's name plus ".info" in the same directory; for a data
     * file named "a" it is "a.info".
     */
    private final File infoFile;
    /**
     * Total expected size in bytes; 0 or less counts as unknown and makes getMissingRanges treat
     * the content as unbounded.
     */
    private long contentLength;
    private String contentType;
    public final RangeSet ranges = new RangeSet();

    public CacheInfo(File file) {
        infoFile = new File(file.getParentFile(), file.getName() + ".info");
    }

    @Override
    public final String toString() {
        // Renders the spans as a list such as "[(0, 9), (20, 29)]", with ", " between pairs and
        // none after the last, before passing it to describe.
        StringBuilder ranges = new StringBuilder();
        ranges.append('[');
        Iterator<RangeSet.Span> iterator = this.ranges.iterator();
        while (iterator.hasNext()) {
            RangeSet.Span span = iterator.next();
            ranges.append('(').append(span.getStart()).append(", ").append(span.getEnd()).append(')');
            if (iterator.hasNext()) {
                ranges.append(", ");
            }
        }
        ranges.append(']');

        return ArtworkSize.describe(this,
                "contentLength", contentLength,
                "contentType", contentType,
                "ranges", ranges);
    }

    public final void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Reads fields in exactly the order save() writes them: length, content-type flag, the
     * optional UTF string, the span count, then that many start/end pairs. Spans are added to the
     * current set without clearing it, and a missing or truncated file ends in an IOException.
     */
    public final void load() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(infoFile));
        try {
            contentLength = in.readLong();
            boolean hasContentType = in.readBoolean();
            if (hasContentType) {
                contentType = in.readUTF();
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                long from = in.readLong();
                long to = in.readLong();
                ranges.add(from, to);
            }
        } finally {
            ArtworkSize.closeQuietly(in);
        }
    }

    public final void save() throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(infoFile));
        try {
            out.writeLong(contentLength);
            // The flag tells load() whether a string follows, since writeUTF cannot store null.
            out.writeBoolean(contentType != null);
            if (contentType != null) {
                out.writeUTF(contentType);
            }
            // The count goes before the pairs so that load() knows how many pairs to read.
            out.writeInt(ranges.size());
            for (RangeSet.Span range : ranges) {
                out.writeLong(range.getStart());
                out.writeLong(range.getEnd());
            }
        } finally {
            ArtworkSize.closeQuietly(out);
        }
    }

    /**
     * Deletes the sidecar, ignoring the result, and resets every field to its initial value.
     */
    public final void clear() {
        infoFile.delete();
        contentLength = 0L;
        contentType = null;
        ranges.clear();
    }

    public final List<CachedRange> getMissingRanges(RangeTypes.RequestRange requestRange) {
        List<CachedRange> result = new ArrayList<CachedRange>();

        long fromToFind = 0;
        // Last valid byte index when the length is known, e.g. 100 gives 99; otherwise there is no
        // upper limit.
        long endBound = contentLength > 0 ? contentLength - 1 : Long.MAX_VALUE;

        while (true) {
            long matchFrom = -1;
            long nearestFrom = Long.MAX_VALUE;

            // Among spans containing fromToFind, keeps the largest end; otherwise tracks the
            // nearest span start beyond it.
            for (RangeSet.Span range : ranges) {
                if (range.contains(fromToFind)) {
                    if (range.getEnd() > matchFrom) {
                        matchFrom = range.getEnd();
                    }
                } else if (range.getStart() > fromToFind && range.getStart() < nearestFrom) {
                    nearestFrom = range.getStart();
                }
            }

            // Example with length 100 and spans [0,9] and [20,29]: the loop emits (0,9,true), then
            // (10,20,false) up to the next start, then (21,29,true), then (30,-1,false).
            if (matchFrom >= 0) {
                long matchTo = matchFrom;
                // Once a piece reaches endBound, it is cut there and the walk stops.
                if (endBound > matchTo) {
                    result.add(new CachedRange(fromToFind, matchTo, true));
                    fromToFind = matchTo + 1;
                } else {
                    result.add(new CachedRange(fromToFind, endBound, true));
                    break;
                }
            } else if (nearestFrom < Long.MAX_VALUE) {
                long nextFrom = nearestFrom;
                if (endBound > nextFrom) {
                    result.add(new CachedRange(fromToFind, nextFrom, false));
                    fromToFind = nextFrom + 1;
                } else {
                    result.add(new CachedRange(fromToFind, endBound, false));
                    break;
                }
            } else {
                // With no span at or after the position, a final not-downloaded entry with to = -1
                // ends the list.
                result.add(new CachedRange(fromToFind, -1, false));
                break;
            }
        }

        return result;
    }

    public static final class CachedRange {
        public final long from;
        public final long to;
        public final boolean downloaded;

        public CachedRange(long from, long to, boolean downloaded) {
            this.from = from;
            this.to = to;
            this.downloaded = downloaded;
        }

        @Override
        public final String toString() {
            return ArtworkSize.describe(this,
                    "from", from,
                    "to", to,
                    "downloaded", downloaded);
        }
    }
}
