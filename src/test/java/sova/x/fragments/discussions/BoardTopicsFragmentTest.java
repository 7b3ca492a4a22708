/*
 * Shows a community's board through TestViews.showList against a local API server and reads rows
 * laid out by JobRun.layout. setUp answers board.getTopics with the pinned, closed "Rules", last
 * updated by Ann Lee, and "Chat" by Bob Ray. The second test swaps in an answer where the pinned
 * topic was updated by user 42. It then unpins that topic from its long-press menu and waits until
 * no row says pinned.
 */
package sova.x.fragments.discussions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.showList;
import static sova.x.TestViews.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import sova.api.LocalApiServer;
import sova.ui.holder.BoardTopicViewHolder;
import sova.x.R;
import sova.x.TestViews;

/** A community's board lists its topics (board.getTopics) with their post count, state and last author. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoardTopicsFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/method/board.getTopics", "{\"response\":{\"count\":2,\"can_add_topics\":1,\"default_order\":1,\"items\":["
				+ "{\"id\":1,\"title\":\"Rules\",\"comments\":3,\"is_fixed\":1,\"is_closed\":1,\"updated_by\":2,\"last_comment\":\"Read them\"},"
				+ "{\"id\":2,\"title\":\"Chat\",\"comments\":1,\"updated_by\":3}],"
				+ "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsTheCommunitysTopics() throws Exception {
		RecyclerView list = showList(new BoardTopicsFragment.TopicsArgs(5).createFragment(), 2);
		// Community 5 from TopicsArgs goes out as group_id.
		assertEquals("5", api.forms("/method/board.getTopics").get(0).get("group_id"));
		sova.x.JobRun.layout(list);
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("Rules", text(first, R.id.board_topic_title));
		// Both flags set on Rules put ", pinned, closed" at the end of its info line, in that
		// order.
		assertTrue(text(first, R.id.board_topic_info).endsWith(", pinned, closed"));
		// updated_by 2 is resolved to a name from the profiles array of the same answer.
		assertEquals("Ann Lee", text(first, R.id.board_topic_l_name));
		assertEquals("Read them", text(first, R.id.board_topic_l_text));
		assertEquals("Bob Ray", text(list.getChildAt(1), R.id.board_topic_l_name));
	}

	@Test
	public void anUnfixedTopicNewerThanTheOthersStaysOnTop() throws Exception {
		// Rules is pinned and updated at 300, later than Chat at 200, so it must still be first
		// once the pin is gone. board.unfixTopic is answered with success.
		api.answer("/method/board.getTopics", "{\"response\":{\"count\":2,\"default_order\":1,\"items\":["
				+ "{\"id\":1,\"title\":\"Rules\",\"is_fixed\":1,\"updated\":300,\"updated_by\":42},"
				+ "{\"id\":2,\"title\":\"Chat\",\"updated\":200,\"updated_by\":3}]}}");
		api.answer("/method/board.unfixTopic", "{\"response\":1}");
		RecyclerView list = showList(new BoardTopicsFragment.TopicsArgs(5).createFragment(), 2);
		sova.x.JobRun.layout(list);
		((BoardTopicViewHolder) list.getChildViewHolder(list.getChildAt(0))).onLongClick();
		// Clicks item 2 of the long-press dialog; the wait below expects it to be the unpin
		// action.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String pinned = list.getContext().getString(R.string.topic_info_fixed);
		// Lays out the list again on each check until no row text contains the pinned label.
		waitFor(() -> {
			sova.x.JobRun.layout(list);
			return !TestViews.texts(list).contains(pinned);
		});
		assertEquals("Rules", text(list.getChildAt(0), R.id.board_topic_title));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
