/*
 * The constructor names the community and the topic to delete. parse() hands the whole response to
 * the inherited parseBoolean to get the result.
 */
package sova.x.api.board;

import org.json.JSONObject;

import sova.api.ApiRequest;

/** board.deleteTopic: deletes a community's topic. */
public class BoardTopicDelete extends ApiRequest<Boolean> {
    public BoardTopicDelete(int groupId, int topicId) {
        super("board.deleteTopic");
        param("group_id", groupId);
        param("topic_id", topicId);
    }

    @Override
    public Object parse(JSONObject response) {
        return parseBoolean(response);
    }
}
