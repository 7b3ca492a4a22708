/*
 * Fetches a poll with polls.getById and turns the reply into a PollAttachment. The request asks
 * for extended data and a friends_count of 3, with friend photo fields and nominative-case names.
 */
package sova.x.api.polls;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.attachments.PollAttachment;
import sova.app.utils.L;

public final class GetPollRequest extends ApiRequest2 {


    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        return parsePoll(o);
    }





    /**
     * isBoard is sent as 1 or 0, so is_board is always present for this request.
     */
    public GetPollRequest(int owner_id, int poll_id, boolean isBoard) {
        super("polls.getById");
        param("owner_id", owner_id).param("poll_id", poll_id)
                .param("is_board", isBoard ? 1 : 0)
                .param("extended", 1)
                .param("friends_count", 3)
                .param("friends_fields", "photo_50,photo_100")
                .param("friends_name_case", "nom")
        ;
    }

    /**
     * Construction errors are logged as a warning under the "vk" tag and mapped to null.
     */
    private static PollAttachment parsePoll(JSONObject json){
        try {
            return new PollAttachment(json.getJSONObject("response"));
        } catch (Exception e) {
            L.warn("vk", e);
            return null;
        }
    }
}
