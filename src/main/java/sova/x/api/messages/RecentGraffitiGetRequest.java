/*
 * Builds a messages.getRecentGraffities call capped at 20 items and parses the response array into
 * Document objects.
 */
package sova.x.api.messages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.Document;
import sova.api.ApiRequest2;

@Deprecated
public final class RecentGraffitiGetRequest extends ApiRequest2 {

    public RecentGraffitiGetRequest() {
        super("messages.getRecentGraffities");
        param("limit", 20);
    }

    @Override
    public final Object parseResponse(final JSONObject response) throws Exception {
        return parseDocuments(response);
    }

    private static ArrayList<Document> parseDocuments(final JSONObject response) throws Exception {
        final ArrayList<Document> resp_list = new ArrayList<>();
        // A failure part way, such as a bad entry, stops parsing but keeps the documents already
        // added; a missing array gives an empty list.
        try {
            final JSONArray array = response.getJSONArray("response");
            for (int i = 0; i < array.length(); ++i) {
                resp_list.add(new Document(array.getJSONObject(i)));
            }
        } catch (Exception e) {
        }
        return resp_list;
    }
}
