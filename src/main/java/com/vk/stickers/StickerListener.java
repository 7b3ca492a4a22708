package com.vk.stickers;

import com.vk.stickers.views.animation.StickerAnimationView;

/**
 * Two load callbacks, each given a string; the animation one also gets a StickerAnimationView.
 */
public interface StickerListener {
    void onStickerAnimationLoaded(String str, StickerAnimationView stickerAnimationView);

    void onStickerLoaded(String str);
}
