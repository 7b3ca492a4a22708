/*
 * Tests the city picker dialog against a local API server that stands in for the network. The
 * fragment gets country 3 and show_none, is shown, and is polled until its list fills. The test
 * then checks the request's country_id, the "Not specified" row at position 0, and the city handed
 * to the listener on a tap. tearDown stops the server after each test.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.data.City;

/** The city picker lists the cities of its country (database.getCities), "not specified" first, and hands back the one tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CitySelectFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// The response holds two cities, so with the extra "not specified" row the list should
		// reach three rows.
		api.answer("/", "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"title\":\"Moscow\"},{\"id\":2,\"title\":\"Minsk\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsTheCountrysCitiesAndHandsBackTheTappedOne() throws Exception {
		CitySelectFragment fragment = new CitySelectFragment();
		Bundle args = new Bundle();
		args.putInt("country", 3);
		args.putBoolean("show_none", true);
		fragment.setArguments(args);
		List<City> picked = new ArrayList<>();
		fragment.setSelectionListener(picked::add);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		fragment.show(activity.getFragmentManager(), "city");
		activity.getFragmentManager().executePendingTransactions();
		// The list is taken as the root view's second child, so the cast depends on that child
		// order.
		ListView list = (ListView) ((ViewGroup) fragment.getView()).getChildAt(1);
		// The cities load asynchronously. The loop sleeps and idles at most 100 × 50 ms, about 5
		// s, and stops once the count reaches 3.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("3", api.lastForm("/method/database.getCities").get("country_id"));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Not specified", list.getAdapter().getItem(0).toString());
		// Row 0 is "Not specified" and row 1 is Moscow, so position 2 is Minsk. The listener
		// should therefore receive exactly one city, with id 2.
		list.performItemClick(null, 2, 2);
		assertEquals(1, picked.size());
		assertEquals(2, picked.get(0).id);
	}
}
