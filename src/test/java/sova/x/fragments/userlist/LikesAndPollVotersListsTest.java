/*
 * Checks that the likes list and the poll voters list send the right request parameters to a local
 * API server and show the returned user by name. Each test registers a canned reply for one method
 * path, shows the fragment through the shared show helper, then reads the last form posted to that
 * path. setUp obtains the server before each test and tearDown stops it after.
 */
package sova.x.fragments.userlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sova.x.TestViews.showList;
import static sova.x.TestViews.texts;

import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vk.poll.entities.PollFilterParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.api.wall.LikesGetList;

/** The likes list asks likes.getList for the item's users, the poll voters list polls.getVoters for an answer's voters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LikesAndPollVotersListsTest {

	/**
	 * A one-user page with count and items: likes.getList gets it wrapped in "response", while
	 * polls.getVoters nests it as the "users" of an answer entry.
	 */
	private static final String USERS = "{\"count\":1,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}";

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void likesOfAPhotoCommentAreListed() throws Exception {
		// The reply is registered before the fragment is shown, because the form is read right
		// after show returns.
		api.answer("/method/likes.getList", "{\"response\":" + USERS + "}");
		Bundle args = new Bundle();
		// The pair of a COMMENT item inside a PHOTO parent is expected to reach the server as the
		// single type "photo_comment".
		args.putSerializable("ltype", LikesGetList.Type.COMMENT);
		args.putSerializable("lptype", LikesGetList.Type.PHOTO);
		// A negative owner id passes through unchanged as "-5".
		args.putInt("oid", -5);
		args.putInt("item_id", 77);
		LikesUserListFragment fragment = new LikesUserListFragment();
		fragment.setArguments(args);
		RecyclerView list = show(fragment);
		// Form values are strings, so the int arguments are compared as their decimal text.
		assertEquals("photo_comment", api.lastForm("/method/likes.getList").get("type"));
		assertEquals("-5", api.lastForm("/method/likes.getList").get("owner_id"));
		assertEquals("77", api.lastForm("/method/likes.getList").get("item_id"));
		assertTrue(texts(list).contains("Ann Lee"));
	}

	@Test
	public void votersOfAnAnswerAreListedWithTheResultsFilter() throws Exception {
		// The reply is a list of per-answer entries; answer_id 3 matches the answer id given to
		// the builder.
		api.answer("/method/polls.getVoters", "{\"response\":[{\"answer_id\":3,\"users\":" + USERS + "}]}");
		PollFilterParams filter = new PollFilterParams();
		filter.setSex(1);
		// Of the builder's values, 9 must arrive as poll_id and 3 as answer_ids, and the filter's
		// sex 1 as "sex".
		Fragment fragment = new PollVotersListFragment.Builder(9, 3, -5, "Owls").setVotersCount(1).setFilterParams(filter).createFragment();
		RecyclerView list = show(fragment);
		assertEquals("9", api.lastForm("/method/polls.getVoters").get("poll_id"));
		assertEquals("3", api.lastForm("/method/polls.getVoters").get("answer_ids"));
		assertEquals("1", api.lastForm("/method/polls.getVoters").get("sex"));
		assertTrue(texts(list).contains("Ann Lee"));
	}

	/**
	 * Shows the fragment and lays out the list with JobRun.layout before returning, so texts can
	 * read the rendered rows.
	 */
	private RecyclerView show(Fragment fragment) throws Exception {
		RecyclerView list = showList(fragment, 1);
		sova.x.JobRun.layout(list);
		return list;
	}
}
