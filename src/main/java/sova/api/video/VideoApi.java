package sova.api.video;

import sova.api.ApiRequest2;
import sova.api.ParsedRequest;
import sova.api.VideoFile;
import sova.x.data.VKList;

/**
 * The pages of the video lists: a user's tagged videos, an owner's uploaded (album -1), added
 * (album -2) and album's videos, count videos from offset each.
 */
public final class VideoApi {

	private VideoApi() {
	}

	@SuppressWarnings("unchecked")
	public static ApiRequest2<VKList<VideoFile>> getTagged(int uid, int offset, int count) {
		return new ParsedRequest<>("video.getUserVideos", VideoFile.PARSER)
				.param("user_id", uid)
				.param("offset", offset)
				.param("count", count);
	}

	public static ApiRequest2<VKList<VideoFile>> getUploaded(int ownerId, int offset, int count) {
		return get(ownerId, -1, offset, count);
	}

	public static ApiRequest2<VKList<VideoFile>> getAddedVideos(int ownerId, int offset, int count) {
		return get(ownerId, -2, offset, count);
	}

	@SuppressWarnings("unchecked")
	public static ApiRequest2<VKList<VideoFile>> get(int ownerId, int albumId, int offset, int count) {
		return new ParsedRequest<>("video.get", VideoFile.PARSER)
				.param("owner_id", ownerId)
				.param("album_id", albumId)
				.param("offset", offset)
				.param("count", count);
	}
}
