package sova.api.video;

import sova.api.ParsedRequest;
import sova.api.VideoFile;

/**
 * video.search: count videos from offset that match the query. duration: 0 any, 1 short, 2 long;
 * sortOrder: 0 by date, 1 by length, 2 by relevance; safeSearch leaves out adult videos.
 */
public final class VideoSearchRequest extends ParsedRequest<VideoFile> {

	public VideoSearchRequest(String query, int offset, int count, boolean hdOnly, int duration, boolean safeSearch, int sortOrder) {
		super("video.search", VideoFile.PARSER);
		param("q", query)
				.param("offset", offset)
				.param("count", count)
				.param("hd", hdOnly ? 1 : 0)
				.param("adult", safeSearch ? 0 : 1)
				.param("sort", sortOrder)
				.param("extended", 1);
		if (duration == 1) {
			param("filters", "short");
		} else if (duration == 2) {
			param("filters", "long");
		}
	}
}
