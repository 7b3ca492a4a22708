/*
 * Callback for a chosen emoji string; NONE is a shared instance that ignores every call.
 */
package com.vk.emoji;

public interface EmojiSelectListener {

    void onEmojiSelected(String emoji);

    EmojiSelectListener NONE = new EmojiSelectListener() {
        @Override public final void onEmojiSelected(String emoji) {
            // do nothing
        }
    };
}
