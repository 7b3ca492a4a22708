package sova.x.api.gifts;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.api.models.GiftItem;

/**
 * Removes a received gift from the user's list; the answer is true when it was removed.
 */
public class GiftDeleteRequest extends ApiRequest2<Boolean> {
    public GiftDeleteRequest(GiftItem gift) {
        super("gifts.delete");
        param("id", gift.id);
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return response.optInt("response") == 1;
    }
}
