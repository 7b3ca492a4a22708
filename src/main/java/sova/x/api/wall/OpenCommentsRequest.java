/*
 * Builds a wall.openComments call for one post, given its post id and owner id, at API version
 * 5.84.
 */
package sova.x.api.wall;

import sova.api.ApiRequest;

public final class OpenCommentsRequest extends ApiRequest {

    public OpenCommentsRequest(int postId, int oid) {
        super("wall.openComments");
        param("post_id", postId);
        param("owner_id", oid);
        param("v", "5.84");
    }
}
