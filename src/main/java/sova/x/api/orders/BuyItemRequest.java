/*
 * Builds an orders.buyItem call for an app's item and wraps the response object in an Order2.
 */
package sova.x.api.orders;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.Order2;

public final class BuyItemRequest extends ApiRequest2 {


    public BuyItemRequest(int app_id, String type, String item, int order_id) {
        super("orders.buyItem");
        param("app_id", app_id)
                .param("type", type)
                .param("item", item);
        // An order_id of 0 leaves the parameter out, so any nonzero id, even a negative one, is
        // sent.
        if (order_id != 0) {
            param("order_id", order_id);
        }
    }

    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        return new Order2(o.getJSONObject("response"));
    }
}
