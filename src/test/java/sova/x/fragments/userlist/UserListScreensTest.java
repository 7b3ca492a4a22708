/*
 * Checks the followers screen and the blacklist screen against one canned page of two users. Each
 * test puts an int id into the fragment's arguments through show, shows it, then checks the form
 * sent and both names in row order. The blacklist test then taps a profile and waits for the list
 * to shrink after account.unban.
 */
package sova.x.fragments.userlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.showList;
import static sova.x.TestViews.texts;

import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.UserProfile;

/**
 * The user list screens list what their request returns: followers (subscriptions and a place's check-ins take the same
 * path), the blocked users (a tap unblocks one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserListScreensTest {

	private static final String USERS = "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
			+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}";

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// Registered at the root path, the two-user page serves users.getFollowers and
		// account.getBanned, which get no entries of their own.
		api.answer("/", USERS);
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void followersScreenListsTheUsersFollowers() throws Exception {
		RecyclerView list = show(new FollowersListFragment(), "uid", 7);
		assertEquals("7", api.lastForm("/method/users.getFollowers").get("user_id"));
		assertNames(list);
	}

	@Test
	public void blacklistListsTheBlockedUsersAndATapUnblocksOne() throws Exception {
		BlacklistFragment fragment = new BlacklistFragment();
		RecyclerView list = show(fragment, "uid", 42);
		// Only checks that account.getBanned was called at all; its parameters are not inspected.
		assertFalse(api.forms("/method/account.getBanned").isEmpty());
		assertNames(list);
		// The unban reply is registered only after the list has loaded.
		api.answer("/method/account.unban", "{\"response\":1}");
		UserProfile ann = new UserProfile();
		ann.uid = 2;
		// Tapping the profile with uid 2 must send owner_id "2".
		fragment.onProfileClicked(ann);
		// Polls up to 100 times at 50 ms, about 5 s, idling the main looper so the result is
		// delivered; it stops as soon as the count drops to 1.
		for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("2", api.forms("/method/account.unban").get(0).get("owner_id"));
		assertEquals(1, list.getAdapter().getItemCount());
	}

	/**
	 * Stores the id under the given key, so the same helper serves "uid" for both screens.
	 */
	private RecyclerView show(Fragment fragment, String key, int id) throws Exception {
		Bundle args = new Bundle();
		args.putInt(key, id);
		fragment.setArguments(args);
		RecyclerView list = showList(fragment, 2);
		return list;
	}

	/**
	 * Rows are checked by child index, so the names must appear in reply order, Ann then Bob.
	 */
	private static void assertNames(RecyclerView list) {
		sova.x.JobRun.layout(list);
		assertEquals(2, list.getAdapter().getItemCount());
		assertTrue(texts(list.getChildAt(0)).contains("Ann Lee"));
		assertTrue(texts(list.getChildAt(1)).contains("Bob Ray"));
	}
}
