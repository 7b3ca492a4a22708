package com.vk.emoji;

/**
 * An adapter whose sections a FastScroller jumps between.
 */
public interface EmojiHeaderPolicy {
    /**
     * The adapter position to show when the scroller's handle stands at progress (0 top, 1 bottom).
     */
    int getPositionForScroll(float progress);
}
