package sova.x.api.board;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** board.fixTopic / board.unfixTopic: pins a topic above the others, or unpins it. */
public class BoardTopicFix extends ApiRequest<Boolean> {
    public BoardTopicFix(int groupId, int topicId, boolean fix) {
        super(fix ? "board.fixTopic" : "board.unfixTopic");
        param("group_id", groupId);
        param("topic_id", topicId);
    }

    @Override
    public Object parse(JSONObject response) {
        return parseBoolean(response);
    }
}
