/*
 * Removes one tag from a photo through photos.removeTag, picking it by owner, photo and tag ids.
 */
package sova.x.api.photos;

import sova.api.ApiRequest;

public final class RemovePhotoTagRequest extends ApiRequest {
    public RemovePhotoTagRequest(int oid, int photo_id, int tag_id) {
        super("photos.removeTag");
        param("owner_id", oid);
        param("photo_id", photo_id);
        param("tag_id", tag_id);
    }
}
