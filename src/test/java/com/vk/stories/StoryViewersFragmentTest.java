/*
 * Drives the story viewers screen in a Robolectric activity against a local API server whose
 * stories.getViewers answer holds two users. It then checks the owner and story ids sent, the
 * title before and after the answer, and the two rows shown. setUp registers the canned answer so
 * it is in place before the fragment is attached, and tearDown stops the server after each test.
 */
package com.vk.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;
import static sova.x.TestViews.texts;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The viewers screen of a story lists who viewed it, and its title follows the server's count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryViewersFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// The canned count of 2 differs from the views_count argument of 1. The title moving from
		// "1 view" to "2 views" therefore shows that it follows the server's count and not the
		// argument.
		api.answer("/method/stories.getViewers", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsTheViewersOfTheStory() throws Exception {
		StoryViewersFragment fragment = new StoryViewersFragment();
		Bundle args = new Bundle();
		args.putInt("owner_id", 7);
		args.putInt("id", 11);
		args.putInt("views_count", 1);
		fragment.setArguments(args);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// This is read right after commitNow, before the main looper is idled, so the title here
		// can only come from the views_count argument.
		assertEquals("1 view", fragment.getTitle().toString());
		RecyclerView list = findList(fragment.getView());
		// Polls at most 100 times with a 50 ms sleep, about five seconds in all. It idles the main
		// looper each round so a result posted from another thread is delivered, and stops as soon
		// as the adapter holds both viewers.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("7", api.lastForm("/method/stories.getViewers").get("owner_id"));
		assertEquals("11", api.lastForm("/method/stories.getViewers").get("story_id"));
		assertEquals("2 views", fragment.getTitle().toString());
		// The list is laid out so that getChildAt has child views to return; the adapter's item
		// count alone does not create them.
		sova.x.JobRun.layout(list);
		assertEquals(2, list.getAdapter().getItemCount());
		assertTrue(texts(list.getChildAt(0)).contains("Ann Lee"));
		assertTrue(texts(list.getChildAt(1)).contains("Bob Ray"));
	}
}
