/*
 * Saves an uploaded file as a document through "docs.save", passing the file string given to the
 * constructor. The reply is read as a Document.
 */
package sova.x.api.d;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.Document;
import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class DocsSaveRequest extends ApiRequest2 {
    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseDocument(json);
    }

    public DocsSaveRequest(String file) {
        super("docs.save");
        param("file", file);
    }

    private static Document parseDocument(JSONObject json) {
        try {
            // Only element 0 of the response array is used; a missing or empty array throws, the
            // error is logged and null is returned.
            JSONArray response = json.getJSONArray("response");
            return new Document(response.getJSONObject(0));
        } catch (Exception e) {
            L.d("Vk", e);
            return null;
        }
    }
}
