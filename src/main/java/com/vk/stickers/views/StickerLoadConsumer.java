/*
 * Success callback for the stock item request: when the result is a StickerStockItem, it loads
 * that item's URL for this stock id at the grid sticker size into the view and caches the item.
 */
package com.vk.stickers.views;

import com.vk.dto.stickers.StickerStockItem;
import com.vk.stickers.StickerCache;
import com.vk.stickers.StickerGridConfig;

import io.reactivex.functions.Consumer;

final class StickerLoadConsumer implements Consumer<Object> {

    final StickerImageView stickerView;
    final int stockId;

    StickerLoadConsumer(final StickerImageView pStickerView, final int pStockId) {
        stickerView = pStickerView;
        stockId = pStockId;
    }

    @Override
    public final void accept(Object o) throws Exception {
        if (o instanceof StickerStockItem) {
            StickerStockItem stickerItem = (StickerStockItem) o;
            // Cleared first so that the reload's completion does not start another stock request.
            stickerView.setOnLoadCallback(null);
            stickerView.load(stickerItem.getStickerUrl(stockId, StickerGridConfig.STICKER_SIZE));
            StickerCache.getInstance().put(stickerItem);
        }
    }

}
