/*
 * Immutable pairing of an emoji string with group, column and variant numbers, each narrowed to a
 * byte; the one-argument form sets group to -1.
 */
package com.vk.emoji;

final class EmojiCode {
    public final byte group;
    public final byte column;
    public final byte variant;
    public final String emoji;

    public EmojiCode(String emoji) {
        this.emoji = emoji;
        this.group = -1;
        this.column = 0;
        this.variant = 0;
    }

    public EmojiCode(String emoji, int group, int column, int variant) {
        this.emoji = emoji;
        this.group = (byte) group;
        this.column = (byte) column;
        this.variant = (byte) variant;
    }

}
