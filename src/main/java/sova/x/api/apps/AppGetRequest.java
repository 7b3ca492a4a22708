package sova.x.api.apps;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.UserProfile;
import sova.x.data.ApiApplication;

/**
 * The application appId and the profile of the user userId, in one execute round trip
 * (execute.getAppAndUser): what the game request dialog shows before it is sent.
 */
public class AppGetRequest extends ApiRequest2<AppGetRequest.AppGetResult> {

    public static class AppGetResult {
        public ApiApplication application;
        public UserProfile user;
    }

    public AppGetRequest(int appId, int userId) {
        super("execute.getAppAndUser");
        param("app_id", appId);
        param("user_id", userId);
        param("fields", "photo_100,sex");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        JSONObject r = response.getJSONObject("response");
        AppGetResult result = new AppGetResult();
        result.application = new ApiApplication(r.getJSONObject("app"));
        result.user = new UserProfile(r.getJSONObject("user"));
        return result;
    }
}
