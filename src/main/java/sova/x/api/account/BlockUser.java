package sova.x.api.account;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * Blocks a user (account.ban) or lets them back (account.unban); the result tells whether it worked.
 */
public class BlockUser extends ApiRequest2<Boolean> {

    public BlockUser(int userId, boolean block) {
        super(block ? "account.ban" : "account.unban");
        param("owner_id", userId);
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return response.optInt("response") == 1;
    }
}
