/*
 * Wraps an emoji drawable in EmojiDrawableSpan, always passing 2 as the second argument.
 */
package com.vk.emoji;

import android.graphics.drawable.Drawable;

final class EmojiLoaderImpl extends EmojiDrawableSpan {

    public EmojiLoaderImpl(Drawable emojiSource) {
        super(emojiSource, 2);
    }
}
