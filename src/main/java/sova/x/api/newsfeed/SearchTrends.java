/*
 * Requests up to 10 trending searches with "search.getTrends". Each entry of response.items
 * becomes a KeyValue that pairs its "name" with its "caption", and the array keeps the reply
 * order.
 */
package sova.x.api.newsfeed;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vk.dto.discover.tiles.KeyValue;

import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class SearchTrends extends ApiRequest2<KeyValue[]> {
    public SearchTrends() {
        super("search.getTrends");
        addParam("count", 10);
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseTrends(json);
    }

    private static KeyValue[] parseTrends(JSONObject json) throws Exception{
        try {
            JSONArray items = json.getJSONObject("response").getJSONArray("items");
            KeyValue[] trends = new KeyValue[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject trend = items.getJSONObject(i);

                String key = trend.getString("name");
                // optString gives an empty string when the caption is missing, while a missing
                // name throws and ends the whole parse.
                String value = trend.optString("caption");

                trends[i] = new KeyValue(key, value);
            }
            return trends;
        } catch (Exception ex) {
            // Any failure gives null, never a partly filled array with empty slots.
            L.d(ex, new Object[0]);
            return null;
        }
    }
}
