package sova.api;

import android.util.SparseArray;

import org.json.JSONObject;

import sova.x.UserProfile;

/**
 * A discussion topic of a community (board.getTopics): flags bit 1 = closed, bit 2 = fixed; the last
 * comment's author and text come with preview=2.
 */
public class BoardTopic {
    public int id;
    public String title;
    public int flags;
    public int created;
    public int createdBy;
    public int updated;
    public int updatedBy;
    public int numComments;
    public String lastText;
    public UserProfile lastAuthor;

    public BoardTopic() {
    }

    public BoardTopic(JSONObject o) {
        this(o, null);
    }

    /** profiles: the answer's users by id, for the last comment's author. */
    public BoardTopic(JSONObject o, SparseArray<UserProfile> profiles) {
        id = o.optInt("id");
        title = o.optString("title");
        created = o.optInt("created");
        createdBy = o.optInt("created_by");
        updated = o.optInt("updated");
        updatedBy = o.optInt("updated_by");
        numComments = o.optInt("comments");
        flags = (o.optInt("is_closed") == 1 ? 1 : 0) | (o.optInt("is_fixed") == 1 ? 2 : 0);
        lastText = o.optString("last_comment", null);
        if (profiles != null) {
            lastAuthor = profiles.get(updatedBy);
        }
    }
}
