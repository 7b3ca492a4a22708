/*
 * Fetches one note by owner and note id through notes.getById and reduces the reply to a small
 * holder with its view URL and title.
 */
package sova.x.api.notes;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class GetNoteRequest extends ApiRequest2 {

    public static final class NoteInfo {
        public String viewUrl;
        public String title;
    }


    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        return parseNoteInfo(o);
    }

    public GetNoteRequest(int oid, int id) {
        super("notes.getById");
        param("owner_id", oid).param("note_id", id);
    }

    // PRIVATE

    private static NoteInfo parseNoteInfo(JSONObject json){
        // optString falls back to a default string instead of throwing when a field is absent, so
        // only a missing response object reaches the catch, which logs the exception and returns
        // null.
        try {
            NoteInfo retId = new NoteInfo();
            retId.viewUrl = json.getJSONObject("response").optString("view_url");
            retId.title = json.getJSONObject("response").optString("title");
            return retId;
        } catch (Exception e) {
            L.logException(e);
            return null;
        }
    }
}
