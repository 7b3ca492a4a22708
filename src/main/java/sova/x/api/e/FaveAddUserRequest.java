/*
 * Adds a user to favourites through "fave.addUser" and reports the outcome as a Boolean.
 */
package sova.x.api.e;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class FaveAddUserRequest extends ApiRequest2 {
    public FaveAddUserRequest(int userId) {
        super("fave.addUser");
        param("user_id", userId);
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return Boolean.valueOf(json.optInt("response") == 1);
    }
}
