/*
 * Image view that loads a sticker from a given URL. When that first load completes, it fetches the
 * sticker's stock item, then either reloads a sized image through StickerLoadConsumer or logs the
 * failure through StickerErrorConsumer.
 */
package com.vk.stickers.views;

import android.content.Context;

import com.vk.imageloader.ImageLoadListener;
import com.vk.imageloader.view.VKImageView;

import sova.api.store.StickerStockItemRequest;

/**
 * Авто-загружающаяся стикера
 */
public class StickerImageView extends VKImageView {

    public StickerImageView(Context context) {
        super(context);

    }

    /**
     * The callback is set before load so that it sees this load's completion; StickerLoadConsumer
     * clears it so the reload does not repeat the request.
     */
    public final void loadSticker(String imgUrl, final int stockId) {
        setOnLoadCallback(new ImageLoadListener() {
            @Override
            public final void onComplete() {
                // Requests the stock item and reloads the image from the URL it provides
                new StickerStockItemRequest(stockId).toObservable()
                        .subscribe(new StickerLoadConsumer(StickerImageView.this, stockId), new StickerErrorConsumer(StickerImageView.this));
            }

            @Override
            public final void onSizeChanged(int w, int h) {
            }
        });
        load(imgUrl);
    }
}
