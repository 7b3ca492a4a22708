/*
 * Tests the community members list. GroupMembersListFragment gets the community id as the "gid"
 * argument, and TestViews.showList hosts it and returns its RecyclerView. setUp registers answers
 * for groups.getMembers (two members) and users.search (one user); the second test replaces the
 * search answer with an error. Each test calls search and then polls the main looper until the
 * list changes. It then reads the forms the server recorded to check the parameters that were
 * sent.
 */
package sova.x.fragments.userlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.showList;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** A community's members (groups.getMembers); a query searches the members on the server too (users.search). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupMembersListFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		// The server is prepared with 42 and "t1"; the endpoint answers follow.
		api = TestViews.prepare(42, "t1");
		api.answer("/method/groups.getMembers", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
		api.answer("/method/users.search", "{\"response\":{\"count\":1,\"items\":[{\"id\":4,\"first_name\":\"Bea\",\"last_name\":\"Cole\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsTheMembersAndSearchesThemOnTheServer() throws Exception {
		GroupMembersListFragment fragment = new GroupMembersListFragment();
		Bundle args = new Bundle();
		args.putInt("gid", 5);
		fragment.setArguments(args);
		RecyclerView list = showList(fragment, 2);
		// The gid argument, 5, reaches the server as group_id.
		assertEquals("5", api.forms("/method/groups.getMembers").get(0).get("group_id"));
		assertEquals(2, list.getAdapter().getItemCount());

		// search triggers the local filter and the server request; both are checked after the
		// loop.
		fragment.search("b");
		// Bob matches at once; the server's answer (Bea) follows under a header, after the footer's turn.
		for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 3; i++) {
			Thread.sleep(50);
			// idleFor moves the main looper's clock on by 100 ms in each round, so work posted
			// with a delay comes due; the sleep lets the server thread answer.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		Map<String, String> form = api.forms("/method/users.search").get(0);
		assertEquals("b", form.get("q"));
		// The server search is limited to the same community, 5, given as gid.
		assertEquals("5", form.get("group_id"));
		// A count of 3 is reached only after the server's answer has been added to the list.
		assertEquals(3, list.getAdapter().getItemCount());
	}

	@Test
	public void aFailedServerSearchShowsItsErrorInTheFooter() throws Exception {
		// Replaces the users.search answer from setUp with an error response, code 15, for this
		// test only.
		api.answer("/method/users.search", "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");
		GroupMembersListFragment fragment = new GroupMembersListFragment();
		Bundle args = new Bundle();
		args.putInt("gid", 5);
		fragment.setArguments(args);
		RecyclerView list = showList(fragment, 2);

		fragment.search("b");
		// The footer under Bob turns from the spinner to the error and its retry.
		String error = list.getContext().getString(sova.x.R.string.err_access);
		// Polls until the texts collected from the list contain the err_access string followed
		// directly by "|".
		for (int i = 0; i < 100 && !TestViews.texts(list).contains(error + "|"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		// Exactly one search request reaches the server before the error shows.
		assertEquals(1, api.forms("/method/users.search").size());
		// The collected texts are passed as the assertion message, so a failure prints what the
		// list showed.
		assertTrue(TestViews.texts(list), TestViews.texts(list).contains(error + "|"));
	}
}
