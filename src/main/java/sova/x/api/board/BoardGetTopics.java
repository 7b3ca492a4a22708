package sova.x.api.board;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest;
import sova.api.BoardTopic;
import sova.x.UserProfile;
import sova.x.data.VKList;

/**
 * board.getTopics of a community: a page of its topics (with the last comment and its author), or one
 * topic by id; the answer also says whether the user may add topics and the list's order.
 */
public class BoardGetTopics extends ApiRequest<BoardGetTopics.Result> {

    public static class Result {
        public VKList<BoardTopic> topics;
        public boolean canAddTopics;
        // default_order: 1 by update time (descending), -1 ascending, 2 by creation time ...
        public int order;
    }

    public BoardGetTopics(int groupId, int offset, int count) {
        super("board.getTopics");
        param("group_id", groupId);
        param("offset", offset);
        param("count", count);
        param("extended", 1);
        param("preview", 2);
        param("preview_length", 90);
    }

    public BoardGetTopics(int groupId, int topicId) {
        super("board.getTopics");
        param("group_id", groupId);
        param("topic_ids", topicId);
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        SparseArray<UserProfile> profiles = new SparseArray<>();
        JSONArray ps = r.optJSONArray("profiles");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            UserProfile p = new UserProfile(ps.getJSONObject(i));
            profiles.put(p.uid, p);
        }
        Result result = new Result();
        result.topics = new VKList<>();
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            result.topics.add(new BoardTopic(items.getJSONObject(i), profiles));
        }
        result.topics.setTotal(r.optInt("count", result.topics.size()));
        result.canAddTopics = r.optInt("can_add_topics") == 1;
        result.order = r.optInt("default_order");
        return result;
    }
}
