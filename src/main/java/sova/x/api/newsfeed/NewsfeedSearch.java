package sova.x.api.newsfeed;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.NewsEntry;
import sova.x.data.VKList;

/**
 * Searches posts: all of them (newsfeed.search, paged by next_from), or the wall of one owner, given by short name or id
 * (wall.search, paged by offset). The answer may suggest a corrected query.
 */
public final class NewsfeedSearch extends ApiRequest2<NewsfeedSearch.List<NewsEntry>> {

    public static final class List<T> extends VKList<T> {
        /** The server's suggestion for a query that found little; null without one. */
        public String suggestedQuery;
    }

    public NewsfeedSearch(String query, String startFrom, int count) {
        super("newsfeed.search");
        param("q", query);
        if (startFrom != null && startFrom.length() > 0) {
            param("start_from", startFrom);
        }
        param("count", count);
        param("extended", 1);
    }

    public NewsfeedSearch(String query, String domain, int offset, int count) {
        super("wall.search");
        param("query", query);
        param("domain", domain);
        param("offset", offset);
        param("count", count);
        param("extended", 1);
    }

    public NewsfeedSearch(String query, int ownerId, int offset, int count) {
        super("wall.search");
        param("query", query);
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
        param("extended", 1);
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        SparseArray<Owner> owners = NewsfeedGet.parseOwners(r);
        List<NewsEntry> result = new List<>();
        JSONArray items = r.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                result.add(new NewsEntry(items.getJSONObject(i), "search", owners));
            }
        }
        result.setTotal(r.optInt("count", result.size()));
        result.setNextFrom(r.optString("next_from", null));
        JSONArray suggested = r.optJSONArray("suggested_queries");
        if (suggested != null && suggested.length() > 0) {
            result.suggestedQuery = suggested.optString(0, null);
        }
        return result;
    }
}
