/*
 * Error callback for the sticker stock request that StickerImageView starts; it logs the throwable
 * and leaves the view unchanged.
 */
package com.vk.stickers.views;

import io.reactivex.functions.Consumer;

import sova.app.utils.L;

final class StickerErrorConsumer implements Consumer<Throwable> {

    final StickerImageView stickerView;

    StickerErrorConsumer(final StickerImageView pStickerView) {
        stickerView = pStickerView;
    }

    @Override
    public final void accept(Throwable o) throws Exception {
        L.e("error: ", o);
    }

}
