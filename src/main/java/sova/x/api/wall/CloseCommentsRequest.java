/*
 * Builds a wall.closeComments call for one post, given its post id and owner id, at API version
 * 5.84.
 */
package sova.x.api.wall;

import sova.api.ApiRequest;

public final class CloseCommentsRequest extends ApiRequest {

    public CloseCommentsRequest(int postId, int oid) {
        super("wall.closeComments");
        param("post_id", postId);
        param("owner_id", oid);
        param("v", "5.84");
    }
}
