/*
 * Checks that SendRequestToGameFragment, given an appId argument, asks apps.getFriendsList for
 * that app with type "request" and shows one row for each friend in the reply.
 */
package sova.x.fragments.userlist;

import static org.junit.Assert.assertEquals;
import static sova.x.TestViews.showList;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * The game's request screen lists the friends the server names as requestable for that game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SendRequestToGameFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// The reply is set up before the test shows the fragment; its two friends are why the
		// adapter must end with exactly 2 items.
		api.answer("/method/apps.getFriendsList", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsRequestableFriendsOfTheGame() throws Exception {
		SendRequestToGameFragment fragment = new SendRequestToGameFragment();
		Bundle args = new Bundle();
		// The int 77 must come back in the form as the string "77" under app_id.
		args.putInt("appId", 77);
		fragment.setArguments(args);
		RecyclerView list = showList(fragment, 2);
		// lastForm returns the most recent form posted to that path, keyed by parameter name.
		Map<String, String> form = api.lastForm("/method/apps.getFriendsList");
		assertEquals("77", form.get("app_id"));
		assertEquals("request", form.get("type"));
		assertEquals(2, list.getAdapter().getItemCount());
	}
}
