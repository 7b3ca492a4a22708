/*
 * Deletes a comment on a wall post, photo or video, picking the API method and its parameter set
 * from the view code.
 */
package sova.x.api.wall;

import sova.api.ApiRequest;

public final class DeleteCommentRequest extends ApiRequest {

    // Indexed by view: 0 = wall post, 1 = photo, 2 = video
    private static final String[] ENDPOINTS = {"wall.deleteComment", "photos.deleteComment", "video.deleteComment"};

    /**
     * view must be 0, 1 or 2 because it indexes ENDPOINTS directly, and any other value throws
     * ArrayIndexOutOfBoundsException. Only the photo case sends postId, as photo_id.
     */
    public DeleteCommentRequest(int ownerId, int postId, int cid, int view, String accessKey) {
        super(ENDPOINTS[view]);
        if (view == 0) param("owner_id", ownerId).param("comment_id", cid);
        if (view == 1) param("owner_id", ownerId).param("comment_id", cid).param("photo_id", postId);
        if (view == 2) param("owner_id", ownerId).param("comment_id", cid);
        // access_key is sent only when a non-null key is given.
        if (accessKey != null) param("access_key", accessKey);
    }
}
