/*
 * Holds RequestRange, a mutable byte range with a required start and a nullable end.
 */
package sova.x.audio.player.b;

import sova.x.audio.utils.ArtworkSize;

public final class RangeTypes {
    public static final class RequestRange {
        public long from;
        public Long to;

        @Override
        public final String toString() {
            return ArtworkSize.describe(this, "from", from, "to", to);
        }
    }
}
