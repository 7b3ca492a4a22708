/*
 * Requests the stock item for a product with the merchant fixed to google, then picks the result
 * class from the product's type field.
 */
package sova.api.store;

import com.vk.dto.stickers.StickerStockItem;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.store.VotesStockItem;
import sova.x.data.Subscription;

public final class StockItemByProductRequest extends ApiRequest2 {
    public StockItemByProductRequest() {
        super("store.getStockItemByProductId");
        param("merchant", "google");
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        Object result;
        JSONObject src = response.getJSONObject("response");
        // optString gives an empty string when the product has no type, so that case falls to the
        // default branch; a missing product object throws instead.
        switch (String.valueOf(src.getJSONObject("product").optString("type"))) {
            case "subscriptions":
                result = new Subscription(src);
                break;
            case "votes":
                result = new VotesStockItem(src);
                break;
            default:
                // Any type other than subscriptions or votes is parsed as a sticker stock item.
                result = StickerStockItem.parse(src, 0);
                break;
        }

        return result;
    }
}
