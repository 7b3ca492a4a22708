package sova.x.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A ResponseParser with helpers to read a nested object or array of such items.
 */
public interface JsonParser<T> extends ResponseParser<T> {

    /** The item under key, or null when the key holds no object or it does not parse. */
    static <T> T optObject(JSONObject json, String key, JsonParser<T> parser) {
        JSONObject o = json == null ? null : json.optJSONObject(key);
        if (o == null) return null;
        try {
            return parser.parse(o);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The items of the array under key; objects that do not parse are skipped. */
    static <T> ArrayList<T> parseList(JSONObject json, String key, JsonParser<T> parser) {
        ArrayList<T> result = new ArrayList<>();
        JSONArray a = json == null ? null : json.optJSONArray(key);
        if (a == null) return result;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            try {
                T item = parser.parse(o);
                if (item != null) result.add(item);
            } catch (JSONException ignored) {
            }
        }
        return result;
    }
}
