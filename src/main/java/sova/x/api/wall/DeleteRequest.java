/*
 * Deletes a wall post, photo or video by owner id and item id, picking the API method from the
 * view code.
 */
package sova.x.api.wall;

import sova.api.ApiRequest;

public final class DeleteRequest extends ApiRequest {

    // Indexed by view: 0 = wall post, 1 = photo, 2 = video
    private static final String[] ENDPOINTS = {"wall.delete", "photos.delete", "video.delete"};

    /**
     * view also decides the name itemId is sent under (post_id, photo_id or video_id), and values
     * outside 0–2 throw.
     */
    public DeleteRequest(int ownerId, int itemId, int view) {
        super(ENDPOINTS[view]);
        if (view == 0) param("owner_id", ownerId).param("post_id", itemId);
        if (view == 1) param("owner_id", ownerId).param("photo_id", itemId);
        if (view == 2) param("owner_id", ownerId).param("video_id", itemId);
    }
}
