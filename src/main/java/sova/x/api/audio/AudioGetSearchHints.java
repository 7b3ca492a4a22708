/*
 * Sends the typed query and reads the answer's "items" array as strings, in order, into a VKList.
 * The list's total is also set.
 */
package sova.x.api.audio;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * audio.getSearchHints: completions for what the user is typing, as a list of strings.
 */
public final class AudioGetSearchHints extends ApiRequest2<VKList<String>> {

    public AudioGetSearchHints(String query) {
        super("audio.getSearchHints");
        param("q", query);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        final JSONObject json = response.getJSONObject("response");
        final JSONArray items = json.getJSONArray("items");
        final VKList<String> list = new VKList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getString(i));
        }
        // With no "count" in the answer, the total falls back to the number of hints read: 3 items
        // give a total of 3.
        list.setTotal(json.optInt("count", list.size()));
        return list;
    }
}
