package com.vk.emoji;

/**
 * Every instance passes 2 as the second argument of EmojiDrawableSpan.
 */
final class EmojiLoaderImpl extends EmojiDrawableSpan {

    public EmojiLoaderImpl(EmojiSource emojiSource) {
        super(emojiSource, 2);
    }
}
