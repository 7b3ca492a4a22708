/*
 * Processor that never encodes: hasWork stays false and encode reports failure.
 */
package com.vk.media.encoding;

public final class NoOpEncoder extends BackgroundProcessor {

    @Override
    public final boolean encode() {
        return false;
    }
}
