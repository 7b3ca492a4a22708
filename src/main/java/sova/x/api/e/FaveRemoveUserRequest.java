/*
 * Removes a user from favourites through "fave.removeUser" and reports the outcome as a Boolean.
 */
package sova.x.api.e;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class FaveRemoveUserRequest extends ApiRequest2 {
    public FaveRemoveUserRequest(int userId) {
        super("fave.removeUser");
        param("user_id", userId);
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return Boolean.valueOf(json.optInt("response") == 1);
    }
}
