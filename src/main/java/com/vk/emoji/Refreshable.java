/*
 * Implemented by views that can be told to redraw; EmojiImageView does this by invalidating
 * itself.
 */
package com.vk.emoji;

public interface Refreshable {

    void refresh();
}
