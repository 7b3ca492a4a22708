/*
 * Shows the join-requests fragment for community 5 with two stubbed requests, taps accept on the
 * second row, and checks the approve request's fields and that the list shrinks to one item. setUp
 * registers response 1 under "/" besides the groups.getRequests answer, and groups.approveRequest
 * has no answer of its own.
 */
package sova.x.fragments.groupadmin;

import static org.junit.Assert.assertEquals;
import static sova.x.TestViews.showList;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;

/** A community's join requests (groups.getRequests): accepting one approves it and takes its card away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestsFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/", "{\"response\":1}");
		api.answer("/method/groups.getRequests", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void acceptingARequestApprovesItAndRemovesTheCard() throws Exception {
		RequestsFragment fragment = new RequestsFragment();
		Bundle args = new Bundle();
		args.putInt("id", 5);
		fragment.setArguments(args);
		// The expected count 2 passed to showList matches the two stubbed requests.
		RecyclerView list = showList(fragment, 2);
		assertEquals("5", api.forms("/method/groups.getRequests").get(0).get("group_id"));
		// Lays out the rows so that getChildAt(1), the second request with id 3, exists.
		sova.x.JobRun.layout(list);
		list.getChildAt(1).findViewById(R.id.positive).performClick();
		// The approve form must carry group 5 and the second request's user 3; afterwards the
		// adapter must hold only the first request.
		Map<String, String> form = api.awaitForms("/method/groups.approveRequest", false).get(0);
		assertEquals("5", form.get("group_id"));
		assertEquals("3", form.get("user_id"));
		assertEquals(1, list.getAdapter().getItemCount());
	}
}
