package sova.x.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of a server list: the items plus the server's total count, whether more can be loaded and
 * the key of the next page.
 */
public class VKList<T> extends ArrayList<T> {

    private int total;
    private boolean hasMore;
    private String nextFrom;

    public VKList() {
    }

    public VKList(int total, boolean hasMore) {
        this.total = total;
        this.hasMore = hasMore;
    }

    /**
     * Reads {"count": n, "items": [...], "next_from": "..."}; items that parse to null are skipped.
     */
    public VKList(JSONObject response, ResponseParser<T> parser) throws JSONException {
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                T item = parser.parse(o);
                if (item != null) add(item);
            }
        }
        total = response.optInt("count", size());
        nextFrom = response.optString("next_from", null);
        hasMore = nextFrom != null && nextFrom.length() > 0 || total > size();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public String getNextFrom() {
        return nextFrom;
    }

    public void setNextFrom(String nextFrom) {
        this.nextFrom = nextFrom;
    }
}
