package sova.x.api.account;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * account.getPingUrl: the address whose response time the app measures, and the key it reports it
 * under.
 */
public class AccountApi extends ApiRequest2<AccountApi.Result> {

    public AccountApi() {
        super("account.getPingUrl");
    }

    @Override
    public Object parseResponse(JSONObject root) throws Exception {
        JSONObject r = root.optJSONObject("response");
        Result result = new Result();
        if (r != null) {
            result.first = r.optString("url", null);
            result.second = r.optString("key", null);
        }
        result.success = result.first != null && result.first.length() > 0;
        return result;
    }

    public static class Result {
        public boolean success;
        /** The address to ping. */
        public String first;
        /** The key its timings are reported under. */
        public String second;
    }
}
