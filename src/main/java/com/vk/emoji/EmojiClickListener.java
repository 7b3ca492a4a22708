package com.vk.emoji;

/**
 * The emoji keyboard's owner: told of each emoji tapped, and asked for the recently used ones
 * (newest first) that head the keyboard.
 */
interface EmojiClickListener {
    void onEmojiClick(String emoji);

    String[] getRecentEmojis();
}
