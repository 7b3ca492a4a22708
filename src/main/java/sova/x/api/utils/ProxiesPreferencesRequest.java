/*
 * Sends the user id and the log info map, serialized as one JSON string, and reads back proxy
 * preferences. Their type decides whether display text comes with them.
 */
package sova.x.api.utils;

import java.util.Map;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class ProxiesPreferencesRequest extends ApiRequest2 {

    @Override
    public final Object parseResponse(JSONObject resp) throws Exception {
        return parseProxies(resp);
    }

    public ProxiesPreferencesRequest(String userId, Map<String, String> logInfo) {
        super("utils.getProxiesPreferences");
        param("user_id", userId);
        param("log_info", new JSONObject(logInfo).toString());
    }

    private static ProxiesPreferences parseProxies(JSONObject resp) throws Exception {
        JSONObject response = resp.getJSONObject("response");
        ProxiesPreferences prefs = new ProxiesPreferences();
        // type is required, and getInt throws when it is absent, which fails the whole parse.
        prefs.type = response.getInt("type");

        // Only types 3 and 4 carry display text, so for any other type the four strings stay null.
        if (prefs.type == 3 || prefs.type == 4) {
            // Fields are read in order and errors are swallowed. If one is missing, the ones
            // before it stay set and the rest stay null; a missing button, for example, keeps
            // title and message but leaves button and url null.
            try{
                prefs.title = response.getString("title");
                prefs.message = response.getString("message");
                prefs.button = response.getString("button");
                prefs.url = response.getString("url");
            }catch (Exception ig) {}
        }
        return prefs;
    }

    public static final class ProxiesPreferences {
        public int type;
        public String title;
        public String message;
        public String button;
        public String url;
    }
}
