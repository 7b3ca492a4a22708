package sova.x.api.board;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** board.openTopic / board.closeTopic: opens a closed topic for comments, or closes it. */
public class BoardTopicOpen extends ApiRequest<Boolean> {
    public BoardTopicOpen(int groupId, int topicId, boolean open) {
        super(open ? "board.openTopic" : "board.closeTopic");
        param("group_id", groupId);
        param("topic_id", topicId);
    }

    @Override
    public Object parse(JSONObject response) {
        return parseBoolean(response);
    }
}
