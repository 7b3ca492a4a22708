/*
 * Moves one photo of the given owner into another album, sending album_id as target_album_id.
 */
package sova.x.api.photos;

import sova.api.ApiRequest;

public final class MovePhotoRequest extends ApiRequest {
	public MovePhotoRequest(int oid, int photo_id, int album_id) {
		super("photos.move");
		param("photo_id", photo_id).param("owner_id", oid).param("target_album_id", album_id);
	}
}
