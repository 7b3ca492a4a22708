package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.vk.core.util.AppContextHolder;
import com.vk.newsfeed.NewsFooterItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import sova.app.ui.posts.PostHeaderItem;
import sova.app.ui.posts.PostTextItem;
import sova.x.NewsEntry;

/**
 * The feed list behind the discover feed, the news search and the lives list: each post shows as its rows (header, text),
 * the page after the shown ones is loaded ahead and shown when the list reaches its end, a failed page loaded ahead keeps
 * the list, and removePost takes a post out with its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostListFragmentTest {

	/** Answers each doLoadData at once with the page asked for, from a list of 5 posts. */
	public static class FiveNews extends PostListFragment {
		final List<int[]> asked = new ArrayList<>();
		/** The call (1 = the first) that fails, 0 for none. */
		int failingCall;

		@Override
		protected void doLoadData(int offset, int count) {
			asked.add(new int[]{offset, count});
			if (asked.size() == failingCall) {
				onError("offline");
				return;
			}
			ArrayList<NewsEntry> page = new ArrayList<>();
			for (int i = offset; i < Math.min(offset + 2, 5); i++) {
				NewsEntry e = new NewsEntry();
				e.ownerId = 7;
				e.postId = i + 1;
				e.text = "Post " + (i + 1);
				page.add(e);
			}
			onDataLoaded(page, offset + 2 < 5);
		}
	}

	@Before
	public void setUp() {
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
	}

	private static FiveNews show() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FiveNews fragment = new FiveNews();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	@Test
	public void showsRowsLoadsAheadAndShowsThePreloadedPageAtTheEnd() {
		FiveNews fragment = show();
		// the first page (2 posts) is shown, the second one was asked for ahead
		assertEquals(2, fragment.data.size());
		assertEquals(2, fragment.asked.size());
		assertEquals(2, fragment.asked.get(1)[0]);
		assertEquals(2, fragment.preloadedData.size());
		assertEquals(6, fragment.displayItems.size());
		assertTrue(fragment.displayItems.get(0) instanceof PostHeaderItem);
		assertEquals("Post 1", ((PostTextItem) fragment.displayItems.get(1)).text.toString());
		assertTrue(fragment.displayItems.get(2) instanceof NewsFooterItem);

		fragment.onLoadMore();
		assertEquals(4, fragment.data.size());
		assertEquals("Post 3", fragment.data.get(2).text);
		// and the last page was asked for ahead again
		assertEquals(3, fragment.asked.size());
		assertEquals(4, fragment.asked.get(2)[0]);

		fragment.onLoadMore();
		assertEquals(5, fragment.data.size());
		fragment.onLoadMore();
		assertEquals(3, fragment.asked.size());
	}

	@Test
	public void aFailedPageAheadKeepsTheListAndTheEndAsksAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FiveNews fragment = new FiveNews();
		fragment.failingCall = 2;
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// the page asked for ahead failed: the first page stays shown, nothing waits
		assertEquals(2, fragment.asked.size());
		assertEquals(2, fragment.data.size());
		assertTrue(fragment.preloadedData.isEmpty());
		assertTrue(fragment.list.isShown());
		fragment.onLoadMore();
		assertEquals(2, fragment.asked.get(2)[0]);
		assertEquals(4, fragment.data.size());
	}

	@Test
	public void aLongTextCutKeepsItsMentionLink() {
		NewsEntry e = new NewsEntry();
		e.ownerId = 7;
		e.postId = 1;
		e.text = "[id2|Ann Lee] " + new String(new char[400]).replace('\0', 'a');
		PostTextItem row = (PostTextItem) PostListFragment.buildFeedItems(RuntimeEnvironment.getApplication(), e, null).get(1);
		assertTrue(row.text.toString().endsWith("…"));
		assertTrue(row.text instanceof Spanned);
		assertEquals(1, ((Spanned) row.text).getSpans(0, row.text.length(), ClickableSpan.class).length);
	}

	@Test
	public void removePostTakesOutItsRows() {
		FiveNews fragment = show();
		fragment.removePost(fragment.data.get(0));
		assertEquals(1, fragment.data.size());
		assertEquals(3, fragment.displayItems.size());
		assertEquals(2, fragment.displayItems.get(0).postId);
	}
}
