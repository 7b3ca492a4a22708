/*
 * Asks for count popular queries and reads the answer's "items" array as strings, in order, into a
 * VKList. The list's total is also set.
 */
package sova.x.api.audio;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * audio.getPopularQueries: the queries most searched for now, as a list of strings.
 */
public final class AudioGetPopularQueries extends ApiRequest2<VKList<String>> {

    public AudioGetPopularQueries(int count) {
        super("audio.getPopularQueries");
        param("count", count);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        final JSONObject json = response.getJSONObject("response");
        final JSONArray items = json.getJSONArray("items");
        final VKList<String> list = new VKList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getString(i));
        }
        // The total comes from "count"; when that is absent, it equals the number of strings read,
        // so 5 items with no count give a total of 5.
        list.setTotal(json.optInt("count", list.size()));
        return list;
    }
}
