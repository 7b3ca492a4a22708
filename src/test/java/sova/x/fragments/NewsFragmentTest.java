/*
 * Drives NewsFragment against a local server whose newsfeed.get answer is rebuilt for every
 * request from three fields that the tests change between calls: page (the items), nextFrom and
 * extra (keys added to the response). setUp empties the feed cache's entries and lists so each
 * test starts with no cached feed. show() attaches the fragment, waits for the two first entries
 * and their cache write, and lays the view out. waitFor and idle pump the main looper in 50 ms
 * steps while the background requests finish.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import sova.api.LocalApiServer;
import sova.app.cache.FeedCache;
import sova.x.NewsEntry;
import sova.x.TestViews;
import sova.x.TitledItem;

/**
 * The news screen shows the first page of newsfeed.get (reopened, it shows the cached feed at once, then checks for
 * new posts); a refresh whose page continues the shown feed puts the new posts on top, and a page that does not waits
 * behind the "new posts" button, which then replaces the feed; the end of the list asks for the page after next_from,
 * and no more once next_from is empty. A refresh hands the page's stories and feed lists to the screen; a chosen list
 * filters the feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsFragmentTest {

	private LocalApiServer api;
	/**
	 * The answer function reads these fields when a request arrives, so they are volatile to make
	 * each write by the test visible there; every test sets page before the first request.
	 */
	private volatile String page;
	/**
	 * An empty next_from in the answer means there is no further page; "" keeps the response
	 * unchanged.
	 */
	private volatile String nextFrom = "";
	private volatile String extra = "";

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// Without these writes a cached feed from an earlier test could show before the first
		// request.
		FeedCache.saveEntries(new ArrayList<NewsEntry>());
		FeedCache.setLists(new ArrayList<TitledItem>());
		// Posts with source_id 2 get Boris Holm as their author and those with -1 get the group
		// Night owls (id 1), as the first test's assertions show.
		api.answer("/method/newsfeed.get", form -> "{\"response\":{\"items\":[" + page + "],\"profiles\":[{\"id\":2,\"first_name\":\"Boris\",\"last_name\":\"Holm\"}],"
				+ "\"groups\":[{\"id\":1,\"name\":\"Night owls\"}],\"next_from\":\"" + nextFrom + "\"" + extra + "}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	/**
	 * Builds one post with a fixed date; the text goes into the JSON unescaped, so the tests'
	 * texts contain no quotes.
	 */
	private static String post(int owner, int id, String text) {
		return "{\"type\":\"post\",\"source_id\":" + owner + ",\"post_id\":" + id + ",\"date\":1765800000,\"text\":\"" + text + "\"}";
	}

	@Test
	public void showsFirstPageAndMergesNewPostsOnTop() throws Exception {
		page = post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");
		NewsFragment fragment = show();
		assertFalse(api.forms("/method/newsfeed.get").isEmpty());
		assertEquals(2, fragment.entries.size());
		assertEquals("Boris Holm", fragment.entries.get(0).author.getName());
		assertEquals("Night owls", fragment.entries.get(1).author.getName());

		// The new page repeats posts 10 and 11 after post 12, so it continues the shown feed: 12
		// is put on top, giving 3 entries, and the button stays hidden.
		page = post(2, 12, "Tea is ready") + "," + post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");
		fragment.onRefresh();
		waitFor(fragment, 3);
		assertEquals("Tea is ready", fragment.entries.get(0).text);
		assertEquals(View.GONE, newEntriesButton(fragment).getVisibility());
		// The cache is written on another thread, so the test waits for its three entries before
		// reading them.
		for (int i = 0; i < 100 && FeedCache.getEntries().size() < 3; i++) {
			idle();
		}
		assertEquals("Tea is ready", FeedCache.getEntries().get(0).text);
	}

	@Test
	public void otherPageWaitsBehindNewPostsButton() throws Exception {
		page = post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");
		NewsFragment fragment = show();

		// This page shares no post with the shown feed, so it is held back and the shown entries
		// stay as they were.
		page = post(2, 20, "Snow") + "," + post(2, 21, "More snow");
		fragment.onRefresh();
		for (int i = 0; i < 100 && !fragment.hasNewEntries; i++) {
			idle();
		}
		assertEquals("First light", fragment.entries.get(0).text);
		Button button = newEntriesButton(fragment);
		assertEquals(View.VISIBLE, button.getVisibility());

		// The click replaces the feed with the held page, giving 2 entries rather than 4.
		button.performClick();
		assertEquals(2, fragment.entries.size());
		assertEquals("Snow", fragment.entries.get(0).text);
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void showsTheCachedFeedAtOnceAndChecksForNewPosts() throws Exception {
		page = post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");
		show();
		page = post(2, 12, "Tea is ready") + "," + post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NewsFragment fragment = new NewsFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// Read right after commitNow, with no idling: the first entry can only come from the cache
		// written by the first show().
		assertEquals("First light", fragment.entries.get(0).text);
		waitFor(fragment, 3);
		assertEquals("Tea is ready", fragment.entries.get(0).text);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageFromNextFrom() throws Exception {
		page = post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");
		// The first page's next_from "2" must come back as start_from in the next request; that
		// page then ends the feed with an empty next_from.
		nextFrom = "2";
		NewsFragment fragment = show();

		page = post(2, 9, "Older news");
		nextFrom = "";
		fragment.onLoadMore();
		waitFor(fragment, 3);
		assertEquals("2", api.lastForm("/method/newsfeed.get").get("start_from"));
		assertEquals("Older news", fragment.entries.get(2).text);
		// With next_from empty, a second call sends nothing, so only two newsfeed.get requests are
		// recorded: the first page and the one after it.
		fragment.onLoadMore();
		idle();
		assertEquals(2, api.forms("/method/newsfeed.get").size());
	}

	@Test
	public void refreshHandsOverStoriesAndFeedListsAndAListFiltersTheFeed() throws Exception {
		page = post(2, 10, "First light") + "," + post(-1, 11, "Meeting on Friday");
		NewsFragment fragment = show();

		// Only the next answer carries one story owned by user 2 and the list "Family" with id 5.
		extra = ",\"stories\":{\"count\":1,\"items\":[[{\"id\":3,\"owner_id\":2}]]},\"lists\":[{\"id\":5,\"title\":\"Family\"}]";
		fragment.onRefresh();
		for (int i = 0; i < 100 && fragment.lists.isEmpty(); i++) {
			idle();
		}
		// the loaded stories follow the user's own place in the row
		assertEquals(2, fragment.stories.get(fragment.stories.size() - 1).getOwnerId());
		assertEquals("Family", FeedCache.getLists().get(0).getTitle());
		Menu menu = fragment.getToolbar().getMenu();
		// The list is added to the toolbar menu as its second item.
		assertEquals("Family", menu.getItem(1).getTitle().toString());

		extra = "";
		page = post(2, 30, "Family dinner");
		// The list's id 5 serves as the menu item's id; choosing it requests the feed with
		// source_ids "list5".
		assertTrue(menu.performIdentifierAction(5, 0));
		for (int i = 0; i < 100 && !"Family dinner".equals(fragment.entries.get(0).text); i++) {
			idle();
		}
		assertEquals("list5", api.lastForm("/method/newsfeed.get").get("source_ids"));
		assertEquals("Family dinner", fragment.entries.get(0).text);
		// The lists stay even though the filtered page's answer no longer carries any.
		assertEquals("Family", fragment.lists.get(0).getTitle());
	}

	private NewsFragment show() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NewsFragment fragment = new NewsFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The cache wait below keeps the first page's write from landing after a later write and
		// overwriting it.
		waitFor(fragment, 2);
		// the first page's cache write runs on a pool thread: later writes must not pass it
		for (int i = 0; i < 100 && FeedCache.getEntries().size() < 2; i++) {
			idle();
		}
		View root = fragment.getView();
		sova.x.JobRun.layout(root);
		return fragment;
	}

	/**
	 * Up to 100 rounds (about 5 s), then the count must match exactly, so having too many entries
	 * fails as well as having too few.
	 */
	private void waitFor(NewsFragment fragment, int rows) throws Exception {
		for (int i = 0; i < 100 && fragment.entries.size() < rows; i++) {
			idle();
		}
		assertEquals(rows, fragment.entries.size());
	}

	/**
	 * The sleep lets background threads finish, then the main looper runs whatever they posted to
	 * it.
	 */
	private static void idle() throws Exception {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The new posts button is taken to be the first Button in the fragment's view.
	 */
	private static Button newEntriesButton(NewsFragment fragment) {
		return TestViews.find(fragment.getView(), Button.class);
	}
}
