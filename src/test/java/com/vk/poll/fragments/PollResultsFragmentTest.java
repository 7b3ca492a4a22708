/*
 * show() answers execute.pollsGetExtraWithCriteria with RESULT and builds poll 9 of owner -5 with
 * answers 3 and 7. It opens PollResultsFragment from that poll in a fresh activity kept in a
 * field, and waits until the list has fully loaded. The first test checks the request form, the
 * rows and the Larks row's text and rate, then clicks that row and expects the voters list
 * fragment to be started. The second test feeds the same criteria to a PollFilterDialog, taps the
 * male option, and waits for a reload whose form carries sex "2" and no country.
 */
package com.vk.poll.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.lists.LoadMoreAdapter;
import com.vk.lists.RecyclerPaginatedView;
import com.vk.poll.entities.PollFilterParams;
import com.vk.poll.entities.PollResult;
import com.vk.poll.views.PollFilterDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;
import sova.x.attachments.PollAttachment;
import sova.x.fragments.userlist.PollVotersListFragment;

/** The results screen loads a poll's answers with their voters, opens the voters of an answer and reloads with a chosen filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PollResultsFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare();
	}

	@After
	public void tearDown() {
		api.stop();
	}

	/**
	 * Two answers: 3 with rate 33.3 and 7 with rate 66.7, each with its voters. There is one
	 * profile and voter criteria with one country holding one city. The second test parses this
	 * same string again for the filter dialog.
	 */
	private static final String RESULT = "{\"response\":{\"get_extra_result\":{\"votes\":3,\"answer_ids\":[7],"
			+ "\"answers\":[{\"id\":3,\"text\":\"Owls\",\"votes\":1,\"rate\":33.3,\"users\":{\"count\":1,\"items\":[2]}},"
			+ "{\"id\":7,\"text\":\"Larks\",\"votes\":2,\"rate\":66.7,\"users\":{\"count\":2,\"items\":[2,3]}}],"
			+ "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]},"
			+ "\"get_voters_criteria\":{\"countries\":[{\"id\":1,\"title\":\"Land\",\"cities\":[{\"id\":5,\"title\":\"Town\"}]}]}}}";

	/**
	 * show() fills this field, so each test must call show() before using the activity.
	 */
	private Activity activity;

	@Test
	public void showsTheAnswersAndOpensTheVotersOfOne() throws Exception {
		RecyclerView list = show();
		assertEquals("-5", api.lastForm("/method/execute.pollsGetExtraWithCriteria").get("owner_id"));
		assertEquals("9", api.lastForm("/method/execute.pollsGetExtraWithCriteria").get("poll_id"));
		// The poll's answer ids are sent comma-joined in the poll's own order.
		assertEquals("3,7", api.lastForm("/method/execute.pollsGetExtraWithCriteria").get("answer_ids"));
		// header, spacer, two answers, spacer, footer
		assertEquals(6, list.getAdapter().getItemCount());
		// Without measure and layout the RecyclerView has no child views, so getChildAt below
		// would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Going by the row order above, index 0 is the header, 1 a spacer, 2 Owls and 3 Larks.
		View larks = list.getChildAt(3);
		assertEquals("Larks", ((TextView) larks.findViewById(R.id.poll_answer)).getText().toString());
		// A rate of 66.7 is shown rounded to 67, with a thin space (U+2009) before the percent
		// sign.
		assertEquals("67\u2009%", ((TextView) larks.findViewById(R.id.poll_rate)).getText().toString());

		larks.performClick();
		// Clicking an answer starts an activity whose "class" extra names the fragment it shows.
		assertEquals(PollVotersListFragment.class, shadowOf(activity).getNextStartedActivity().getSerializableExtra("class"));
	}

	@Test
	public void aFilterChosenInTheDialogReloadsTheResultsWithIt() throws Exception {
		show();
		// The dialog gets the criteria parsed from the same response the screen loaded, and a
		// fresh PollFilterParams with nothing chosen.
		PollResult result = new PollResult(new JSONObject(RESULT).getJSONObject("response"));
		PollFilterDialog dialog = new PollFilterDialog(result.getVotersCriteria(), new PollFilterParams(), activity);
		activity.addContentView(dialog, new ViewGroup.LayoutParams(480, 800));
		dialog.findViewById(R.id.tv_male).performClick();
		// lastForm holds the latest request. The loads from show() had no sex field, so the loop
		// waits up to about five seconds for the reload the filter sets off.
		for (int i = 0; i < 100 && api.lastForm("/method/execute.pollsGetExtraWithCriteria").get("sex") == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Choosing male is sent as sex "2".
		assertEquals("2", api.lastForm("/method/execute.pollsGetExtraWithCriteria").get("sex"));
		// No country was picked in the dialog, so the reload sends no country field.
		assertEquals(null, api.lastForm("/method/execute.pollsGetExtraWithCriteria").get("country"));
	}

	private RecyclerView show() throws Exception {
		api.answer("/method/execute.pollsGetExtraWithCriteria", RESULT);
		PollAttachment poll = new PollAttachment(new JSONObject("{\"id\":9,\"owner_id\":-5,\"question\":\"Night or day?\",\"votes\":3,"
				+ "\"answers\":[{\"id\":3,\"text\":\"Owls\"},{\"id\":7,\"text\":\"Larks\"}]}"));
		Fragment fragment = new PollResultsFragment.PollResultsBuilder().withPoll(poll).createFragment();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		RecyclerView list = ((RecyclerPaginatedView) fragment.getView().findViewById(R.id.poll_result_list)).getRecyclerView();
		// the list is ready when the next page (the whole result again) is in too: no loading row below the rows
		LoadMoreAdapter<?> rows = (LoadMoreAdapter<?>) list.getAdapter();
		// The wait ends once at least two requests were made and the paging adapter holds no more
		// rows than its delegate, meaning no loading row is left. It gives up after about five
		// seconds.
		for (int i = 0; i < 100 && (api.forms("/method/execute.pollsGetExtraWithCriteria").size() < 2 || rows.getItemCount() != rows.delegate.getItemCount()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}
}
