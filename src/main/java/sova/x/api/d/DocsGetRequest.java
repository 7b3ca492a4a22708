/*
 * Fetches one page of an owner's documents through "docs.get" and parses the reply into a VKList
 * of Document. The requested offset is kept so the parser can work out whether more pages remain.
 */
package sova.x.api.d;

import org.json.JSONObject;

import sova.api.Document;
import sova.api.ApiRequest2;
import sova.x.data.VKList;

public final class DocsGetRequest extends ApiRequest2 {
    private final int offset;

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseList(json);
    }

    public DocsGetRequest(int ownerId, int offset, int count, int type) {
        super("docs.get");
        this.offset = offset;
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
        // A type of zero or below is left out of the request.
        if (type > 0) {
            param("type", type);
        }
    }

    private VKList<Document> parseList(JSONObject json) {
        try {
            JSONObject response = json.getJSONObject("response");
            VKList<Document> list = new VKList<>(response, Document.PARSER);
            // When the reply has no "more" flag, hasMore is derived instead: offset 40 with 20
            // items and total 75 gives 60 < 75, so true.
            if (!response.has("more")) {
                list.setHasMore(this.offset + list.size() < list.getTotal());
            }
            return list;
        } catch (Exception e) {
            // Any parse failure, including a missing "response", yields null.
            return null;
        }
    }
}
