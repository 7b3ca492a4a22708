package sova.api.store;

import org.json.JSONObject;

/**
 * A pack of votes on sale in the store: a stock item whose product has the type "votes"
 * (StockItemByProductRequest).
 */
public final class VotesStockItem {
    public final int id;
    public final String merchantProductId;
    public final String price;

    public VotesStockItem(JSONObject o) {
        JSONObject product = o.optJSONObject("product");
        id = product != null ? product.optInt("id") : 0;
        merchantProductId = o.optString("merchant_product_id", null);
        price = o.optString("price_str", null);
    }
}
