package sova.api.store;

import org.json.JSONObject;

/**
 * A pack of votes on sale in the store: a stock item whose product has the type "votes"
 * (StockItemByProductRequest).
 */
public final class VotesStockItem {
    public VotesStockItem(JSONObject o) {
    }
}
