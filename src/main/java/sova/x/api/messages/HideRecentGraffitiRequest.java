/*
 * Builds a messages.hideRecentGraffiti call for one document id and returns the integer found in
 * the response field.
 */
package sova.x.api.messages;

import org.json.JSONObject;

import sova.api.ApiRequest2;

@Deprecated
public final class HideRecentGraffitiRequest extends ApiRequest2 {

    /**
     * @param doc_id id документа
     */
    public HideRecentGraffitiRequest(int doc_id) {
        super("messages.hideRecentGraffiti");
        param("doc_id", doc_id);
    }

    @Override
    public final Object parseResponse(final JSONObject response) throws Exception {
        return parseResult(response);
    }

    private static Integer parseResult(final JSONObject response) {
        // Returns null instead of throwing when response is absent or not an integer, so callers
        // must check for null.
        try {
            return response.getInt("response");
        } catch (Exception e) {
            return null;
        }
    }
}
