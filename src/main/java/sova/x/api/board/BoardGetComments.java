package sova.x.api.board;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.api.newsfeed.NewsfeedGet;
import sova.x.attachments.PollAttachment;

/**
 * A page of a board topic's comments (board.getComments of the group -ownerId, with their authors): count of them
 * from a position (PagingKey.offset) or from a comment on (PagingKey.startCommentId, the page then starts at its
 * real_offset). The answer is a CommentsResponse.
 */
public final class BoardGetComments extends ApiRequest2<BoardGetComments.CommentsResponse> {

    public enum PagingKey {
        offset,
        startCommentId
    }

    private final int requestedOffset;

    public BoardGetComments(int ownerId, int topicId, int count, PagingKey key, int value) {
        super("board.getComments");
        param("group_id", Math.abs(ownerId));
        param("topic_id", topicId);
        param("count", count);
        param("extended", 1);
        param("need_likes", 1);
        if (key == PagingKey.offset) {
            param("offset", value);
        } else {
            param("start_comment_id", value);
        }
        requestedOffset = key == PagingKey.offset ? value : 0;
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        SparseArray<Owner> owners = NewsfeedGet.parseOwners(r);
        SparseArray<String> names = new SparseArray<>();
        for (int i = 0; i < owners.size(); i++) {
            names.put(owners.keyAt(i), owners.valueAt(i).getName());
        }
        CommentsResponse out = new CommentsResponse();
        int first = r.optInt("real_offset", requestedOffset);
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            out.items.add(new BoardComment(items.getJSONObject(i), owners, names, first + i));
        }
        out.offset = r.optInt("count");
        JSONObject poll = r.optJSONObject("poll");
        if (poll != null) {
            out.poll = new PollAttachment(poll);
        }
        return out;
    }

    /** A page of comments, the position after the topic's last one (its comment count) and the topic's poll, if any. */
    public static final class CommentsResponse {
        public final List<BoardComment> items = new ArrayList<>();
        public int offset;
        public PollAttachment poll;
    }
}
