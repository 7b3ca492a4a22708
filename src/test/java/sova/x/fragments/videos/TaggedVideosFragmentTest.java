/*
 * Shows TaggedVideosFragment for user 7 and checks that it asks video.getUserVideos for that user
 * from offset 0, then renders each video as its title and a formatted duration.
 */
package sova.x.fragments.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sova.x.TestViews.showList;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The videos screen's tabs: the videos the user of their "uid" is tagged in (the added videos' tab takes the same path). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaggedVideosFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// The root path answers every method, so video.getUserVideos gets this two-video page; the
		// durations are in seconds.
		api.answer("/", "{\"response\":{\"count\":2,\"items\":[{\"id\":5,\"owner_id\":7,\"title\":\"Owl walk\",\"duration\":65},"
				+ "{\"id\":6,\"owner_id\":8,\"title\":\"Rain\",\"duration\":600}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsTheTaggedVideosOfItsUser() throws Exception {
		RecyclerView list = showList(TaggedVideosFragment.newInstance(7, false), 2);
		Map<String, String> form = api.lastForm("/method/video.getUserVideos");
		assertEquals("7", form.get("user_id"));
		assertEquals("0", form.get("offset"));
		assertRows(list);
	}

	/**
	 * The second child of each row holds the title and duration on two lines: 65 s shows as "1:05"
	 * with zero-padded seconds, 600 s as "10:00".
	 */
	private static void assertRows(RecyclerView list) {
		sova.x.JobRun.layout(list);
		assertEquals(2, list.getChildCount());
		assertEquals("Owl walk\n1:05", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("Rain\n10:00", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).getText().toString());
	}
}
