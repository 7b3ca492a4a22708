package sova.x.activities;

import android.net.Uri;

/**
 * Plays a YouTube video (a watch or short link) in YouTube's embedded player.
 */
public class YouTubeVideoPlayerActivity extends VideoEmbedPlayerActivity {

	@Override
	protected String getPlayerUrl(Uri link) {
		String id = link.getQueryParameter("v");
		if (id == null) {
			id = link.getLastPathSegment();
		}
		return "https://www.youtube.com/embed/" + id + "?autoplay=1";
	}
}
