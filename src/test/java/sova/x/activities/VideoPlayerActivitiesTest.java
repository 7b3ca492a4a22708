package sova.x.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The video players open the player page of the link they are given: the embed player the link
 * itself, the YouTube player the embed page of the video id from a watch link or a short link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerActivitiesTest {

	private static String loaded(Class<? extends VideoEmbedPlayerActivity> cls, String link) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).setData(Uri.parse(link));
		VideoEmbedPlayerActivity activity = Robolectric.buildActivity(cls, intent).create().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void playersLoadThePlayerPageOfTheirLink() {
		assertEquals("https://player.example.org/embed/7", loaded(VideoEmbedPlayerActivity.class, "https://player.example.org/embed/7"));
		assertEquals("https://www.youtube.com/embed/abc123?autoplay=1", loaded(YouTubeVideoPlayerActivity.class, "https://www.youtube.com/watch?v=abc123"));
		assertEquals("https://www.youtube.com/embed/xyz9?autoplay=1", loaded(YouTubeVideoPlayerActivity.class, "https://youtu.be/xyz9"));
	}
}
