/*
 * Runs the suggested sources list against a local API server. setUp gives canned answers for
 * newsfeed.getSuggestedSources, friends.add and groups.join. The Recommendations subclass loads
 * through RecommendationsRequest and fills the inherited profiles list. The test waits for two
 * rows, clicks each row's add button and reads the form each call sent: the person's id 5 goes out
 * as user_id and the community's id 7 as group_id.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.ApiRequest2;
import sova.api.LocalApiServer;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.TestViews;
import sova.x.UserProfile;
import sova.x.api.newsfeed.RecommendationsRequest;

/**
 * The recommended sources list (newsfeed.getSuggestedSources): a person's add button sends friends.add, a community's
 * groups.join (its id without the minus).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SuggestionsFragmentTest {

	/** Loads the recommendations the way SuggestionsRecommendationsFragment does. */
	public static class Recommendations extends SuggestionsFragment {
		@Override
		protected void loadData() {
			// The result is appended to profiles and only then is refreshList called, so the
			// adapter sees the new rows. An API error goes to showError with its code and message.
			new RecommendationsRequest().setCallback(new ResultListener<List<UserProfile>>() {
				@Override
				public void onResult(List<UserProfile> result) {
					profiles.addAll(result);
					refreshList();
				}

				@Override
				public void onError(ApiRequest2.ApiError error) {
					showError(error.code, error.message);
				}
			}).exec();
		}

		/**
		 * Does nothing here; the test clicks the add button inside a row, not the row itself.
		 */
		@Override
		protected void onItemClick2(long id) {
		}

		@Override
		protected String getTitle() {
			return null;
		}
	}

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/method/newsfeed.getSuggestedSources", "{\"response\":{\"count\":2,\"items\":["
				+ "{\"type\":\"profile\",\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"type\":\"group\",\"id\":7,\"name\":\"Owls\"}]}}");
		api.answer("/method/friends.add", "{\"response\":1}");
		api.answer("/method/groups.join", "{\"response\":1}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void addButtonsAddThePersonAndJoinTheCommunity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recommendations fragment = new Recommendations();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// Polls up to 100 times, 50 ms apart (about 5 s at most). Each pass idles the main looper
		// so posted results reach the list, and the loop stops once it holds both suggested rows.
		for (int i = 0; i < 100 && fragment.listView.getCount() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter rows = fragment.listView.getAdapter();
		// Rows are built straight from the adapter with no recycled view, so their children can be
		// clicked without laying out the list.
		View ann = rows.getView(0, null, fragment.listView);
		View owls = rows.getView(1, null, fragment.listView);
		assertEquals("Ann Lee", ((TextView) ann.findViewById(R.id.flist_item_text)).getText().toString());
		assertEquals("Owls", ((TextView) owls.findViewById(R.id.flist_item_text)).getText().toString());

		ann.findViewById(R.id.flist_item_online).performClick();
		owls.findViewById(R.id.flist_item_online).performClick();
		// Each click must have produced a form; the first form recorded for each method carries
		// the id.
		assertEquals("5", api.awaitForms("/method/friends.add", true).get(0).get("user_id"));
		assertEquals("7", api.awaitForms("/method/groups.join", true).get(0).get("group_id"));
	}
}
