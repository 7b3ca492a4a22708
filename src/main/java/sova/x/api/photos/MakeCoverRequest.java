/*
 * Makes one photo the cover of an album by sending owner, photo and album ids to photos.makeCover.
 */
package sova.x.api.photos;

import sova.api.ApiRequest;

public final class MakeCoverRequest extends ApiRequest {
	public MakeCoverRequest(int oid, int photo_id, int album_id) {
		super("photos.makeCover");
        param("owner_id", oid)
        .param("photo_id", photo_id)
        .param("album_id", album_id);
	}
}
