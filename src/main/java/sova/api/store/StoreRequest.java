package sova.api.store;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.Subscription;

/**
 * The store's subscription with the given product id, as on sale to this user (store.getStockItems).
 */
public final class StoreRequest extends ApiRequest2<Subscription> {

    public StoreRequest(int productId) {
        super("store.getStockItems");
        param("type", "subscriptions");
        param("product_ids", productId);
        param("merchant", "google");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return new Subscription(response.getJSONObject("response").getJSONArray("items").getJSONObject(0));
    }
}
