/*
 * Builds a wall.edit call that sets a post's message and may reschedule it.
 */
package sova.x.api.wall;

import sova.api.ApiRequest;

public final class EditPostRequest extends ApiRequest {

    public EditPostRequest(int postId, int oid, String msg, int time) {
        super("wall.edit");
        param("owner_id", oid);
        param("post_id", postId);
        param("message", msg);
        // A time of 0 means no publish_date is sent.
        if (time != 0) param("publish_date", time);
    }
}
