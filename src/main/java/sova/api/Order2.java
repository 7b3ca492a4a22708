/*
 * Reads an order's id and status from JSON in the constructor.
 */
package sova.api;

import org.json.JSONException;
import org.json.JSONObject;

import sova.app.utils.L;

public final class Order2 {

    public int orderId;
    public String status;


    public Order2(JSONObject jsonObject) {
        try {
            // If order_id is missing, status is never read; a parse failure is only logged,
            // leaving orderId at 0 and status null or partly filled.
            orderId = jsonObject.getInt("order_id");
            status = jsonObject.getString("status");
        } catch (JSONException e) {
            L.d("Error parsing Order: " + jsonObject, e);
        }
    }
}
