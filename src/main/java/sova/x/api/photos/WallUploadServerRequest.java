/*
 * Asks for the address to which a wall photo is uploaded and returns that address as a string.
 */
package sova.x.api.photos;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class WallUploadServerRequest extends ApiRequest2 {

	@Override
	public final Object parseResponse(JSONObject resp) throws Exception {
		return parseUploadUrl(resp);
	}

	public WallUploadServerRequest(int owner_id) {
		super("photos.getWallUploadServer");
		// Negative owner ids refer to communities
		if (owner_id < 0) param("group_id", -owner_id);
	}

	/**
	 * A missing field or a wrong type returns null rather than throwing, so callers must check for
	 * null.
	 */
	private static String parseUploadUrl(JSONObject resp) {
		try {
			return resp.getJSONObject("response").getString("upload_url");
		} catch (Exception e) {
			return null;
		}
	}
}
