/*
 * Attaches PeopleSearchFragment, with a "query" argument, to a bare Robolectric activity. The
 * LocalApiServer answers execute.searchPeople with one profile, and the test checks that the found
 * name is shown and that the query went out as "q". show() is how a search tab is attached for the
 * test.
 */
package com.vk.search.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search tabs list what their search finds for the query: people (execute.searchPeople; communities take the same path). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchScreensTest {
    /**
     * Created in setUp and stopped in tearDown around each test.
     */
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/execute.searchPeople", "{\"response\":{\"search\":{\"count\":1,\"items\":["
                + "{\"profile\":{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}}]}}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void peopleSearchListsThePeopleFound() throws Exception {
        assertTrue(TestViews.await(show(new PeopleSearchFragment()), "Ivo Berg"));
        // The argument "ivo" must reach the request as q, unchanged.
        assertEquals("ivo", api.forms("/method/execute.searchPeople").get(0).get("q"));
    }

    private static Activity show(Fragment fragment) {
        Bundle args = new Bundle();
        args.putString("query", "ivo");
        // Arguments must be set before the fragment is added, since it reads its query from them.
        fragment.setArguments(args);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow runs the transaction synchronously, so the fragment's views exist when show
        // returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }
}
