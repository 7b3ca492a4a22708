/*
 * Casts a vote in a poll through execute.pollsAddVote. The reply is parsed into the refreshed poll
 * together with a flag saying whether the vote was added.
 */
package sova.x.api.polls;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import com.vk.poll.entities.PollAddVoteResult;

import sova.api.ApiRequest2;
import sova.x.attachments.PollAttachment;

public final class PollAddVoteRequest extends ApiRequest2<PollAddVoteResult> {
    public PollAddVoteRequest(int owner_id, int poll_id, List<Integer> answer_ids, boolean isBoard) {
        super("execute.pollsAddVote");
        param("owner_id", owner_id)
                .param("poll_id", poll_id)
                .param("answer_ids", TextUtils.join(",", answer_ids))
                .param("extended", 1)
                .param("friends_count", 3)
                .param("friends_fields", "photo_50,photo_100")
                .param("friends_name_case", "nom")
                .param("is_board", isBoard ? 1 : 0)
                .param("func_v", 2)
        ;
    }

    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        // Failures are not caught here, so a missing poll or add_vote_result propagates as an
        // exception. The flag is true only when add_vote_result equals 1.
        JSONObject response = o.getJSONObject("response");
        return new PollAddVoteResult(new PollAttachment(response.getJSONObject("poll")),
                response.getInt("add_vote_result") == 1);
    }
}
