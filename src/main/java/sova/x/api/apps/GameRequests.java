package sova.x.api.apps;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * Game requests between users.
 */
public class GameRequests {

    /**
     * Sends userId a request to the game appId with the game's message and its request key
     * (apps.sendRequest); the answer is true when the server made the request.
     */
    public static ApiRequest2<Boolean> send(int appId, int userId, String message, String requestKey) {
        return new ApiRequest2<Boolean>("apps.sendRequest") {
            @Override
            public Object parseResponse(JSONObject response) throws Exception {
                return response.optInt("response") > 0;
            }
        }.param("app_id", appId).param("user_id", userId).param("text", message)
                .param("type", "request").param("key", requestKey);
    }

    /** Invites userId to play the game appId (apps.sendRequest of type "invite"). */
    public static ApiRequest2<Boolean> invite(int appId, int userId) {
        return new ApiRequest2<Boolean>("apps.sendRequest") {
            @Override
            public Object parseResponse(JSONObject response) throws Exception {
                return response.optInt("response") > 0;
            }
        }.param("app_id", appId).param("user_id", userId).param("type", "invite");
    }
}
