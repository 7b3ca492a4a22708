package sova.api.store;

import com.vk.dto.stickers.StickerStockItem;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * store.getStockItems for one sticker pack by its stock item id: the pack with fresh image and
 * animation urls.
 */
public final class StickerStockItemRequest extends ApiRequest2<StickerStockItem> {

    public StickerStockItemRequest(int stockItemId) {
        super("store.getStockItems");
        param("type", "stickers");
        param("stock_item_ids", stockItemId);
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        final JSONArray items = resp.getJSONObject("response").getJSONArray("items");
        return StickerStockItem.parse(items.getJSONObject(0), 0);
    }
}
