package com.vk.emoji;

import android.graphics.drawable.Drawable;

/** Where the pictures of emoji come from. */
public interface EmojiSource {
    /** The picture of one emoji, size pixels high, or null to leave the emoji to the font. */
    Drawable getDrawable(String emoji, int size);
}
