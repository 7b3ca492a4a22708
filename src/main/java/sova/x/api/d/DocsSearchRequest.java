/*
 * Searches documents through "docs.search" and packs one page of the reply into a
 * DocsSearchResult. The constructor keeps the query, offset, count and owner id. parseResult uses
 * them to decide whether more pages remain and to count how many leading items belong to that
 * owner.
 */
package sova.x.api.d;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.Document;
import sova.api.ApiRequest2;

public final class DocsSearchRequest extends ApiRequest2<DocsSearchRequest.DocsSearchResult> {
    private final int count;
    private final int offset;
    private final int ownerId;
    private final String query;

    /**
     * Immutable result of one search page. position holds the count of leading items whose ownerId
     * equals the owner id passed to the request, and total is the server's "count".
     */
    public static final class DocsSearchResult {
        public final List<Document> items;
        public final boolean hasMore;
        public final int position;
        public final String query;
        public final int total;

        public DocsSearchResult(List<Document> items, int position, boolean hasMore, String query, int total) {
            this.items = items;
            this.position = position;
            this.hasMore = hasMore;
            this.query = query;
            this.total = total;
        }
    }

    @Override
    @Nullable
    public final Object parse(JSONObject json) throws Exception {
        return parseResult(json);
    }

    public DocsSearchRequest(@NonNull String query, int ownerId, boolean flag, int offset, int count) {
        super("docs.search");
        param("q", query);
        // local is always 1; offset is sent as a string while count is sent as an int.
        param("local", 1);
        param("offset", String.valueOf(offset));
        param("count", count);
        this.query = query;
        this.offset = offset;
        this.count = count;
        this.ownerId = ownerId;
    }

    @Nullable
    private DocsSearchResult parseResult(JSONObject json) throws Exception {
        List list;
        try {
            JSONObject response = json.optJSONObject("response");
            // A missing "response" leaves response null, so this call throws and the catch returns
            // null. A missing "count" reads as 0.
            int total = response.optInt("count");
            JSONArray items = response.optJSONArray("items");
            if (items == null) {
                list = Collections.emptyList();
            } else {
                List documents = new ArrayList(items.length());
                // Array slots that are not JSON objects are skipped, so the list can be shorter
                // than the array.
                for (int index = 0; index != items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item != null) {
                        documents.add(new Document(item));
                    }
                }
                list = documents;
            }
            // Number of leading results that belong to the current owner
            Iterator it = list.iterator();
            int ownCount = 0;
            // Counting stops at the first item with another owner: owners [own, own, other, own]
            // give 2.
            while (it.hasNext() && ((Document) it.next()).ownerId == this.ownerId) {
                ownCount++;
            }
            // hasMore compares offset plus the requested count with total, not the number of items
            // received: offset 0, count 50 and total 120 give 50 < 120, so true.
            return new DocsSearchResult(list, ownCount, this.offset + this.count < total, this.query, total);
        } catch (Exception e) {
            return null;
        }
    }
}
