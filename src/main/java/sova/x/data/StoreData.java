package sova.x.data;

import org.json.JSONObject;

/**
 * Answers of the store methods.
 */
public final class StoreData {

    private StoreData() {
    }

    /**
     * The answer of store.purchase, kept as the server sent it.
     */
    public static final class PurchaseResponse {
        public final JSONObject response;

        public PurchaseResponse(JSONObject response) {
            this.response = response;
        }
    }
}
