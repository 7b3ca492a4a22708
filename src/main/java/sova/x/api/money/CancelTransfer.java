package sova.x.api.money;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * Cancels the user's own pending money transfer (money.cancelTransfer); the answer is the server's
 * result code (1: cancelled).
 */
public class CancelTransfer extends ApiRequest2<Integer> {

    public CancelTransfer(int transferId) {
        super("money.cancelTransfer");
        param("transfer_id", transferId);
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return response.optInt("response");
    }
}
