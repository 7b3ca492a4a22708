/*
 * Withdraws the current user's vote from a poll through execute.pollsDeleteVote. The reply is
 * parsed into the refreshed poll plus a flag saying whether the deletion took effect.
 */
package sova.x.api.polls;

import org.json.JSONObject;

import com.vk.poll.entities.PollDeleteVoteResult;

import sova.api.ApiRequest2;
import sova.x.attachments.PollAttachment;

public final class PollDeleteVoteRequest extends ApiRequest2<PollDeleteVoteResult> {
    public PollDeleteVoteRequest(int owner_id, int poll_id, boolean isBoard) {
        super("execute.pollsDeleteVote");
        param("owner_id", owner_id).param("poll_id", poll_id)
                .param("extended", 1)
                .param("friends_count", 3)
                .param("friends_fields", "photo_50,photo_100")
                .param("friends_name_case", "nom");
        // Unlike the add-vote request, is_board is left out rather than sent as 0 when isBoard is
        // false.
        if (isBoard) {
            param("is_board", 1);
        }
        param("func_v", 2);
    }

    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        // Any delete_vote_result other than 1, such as 0, reads as not deleted, and missing keys
        // throw.
        JSONObject response = o.getJSONObject("response");
        return new PollDeleteVoteResult(new PollAttachment(response.getJSONObject("poll")),
                response.getInt("delete_vote_result") == 1);
    }
}
