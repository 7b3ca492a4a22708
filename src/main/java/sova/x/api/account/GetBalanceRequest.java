package sova.x.api.account;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * The user's balance in votes (what gifts are paid with).
 */
public final class GetBalanceRequest extends ApiRequest2<Integer> {

    public GetBalanceRequest() {
        super("account.getBalance");
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        Object response = json.get("response");
        return response instanceof JSONObject ? ((JSONObject) response).optInt("votes") : json.getInt("response");
    }
}
