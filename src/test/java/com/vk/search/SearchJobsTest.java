package com.vk.search;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.fragments.friends.FriendsJobsTest;

/**
 * Search from the start (the search tab's search field): a query finds the data's people and communities (all, people,
 * communities tabs) and posts (news tab); a query that matches nothing finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class SearchJobsTest {

    @Test
    public void aQueryFindsPeopleCommunitiesAndPosts() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        Activity search = search(main);
        EditText query = field(search.getWindow().getDecorView());
        query.setText("zzz");
        JobRun.idle(1000);
        assertNull(JobRun.await(search, "Boris Holm", 500));
        query.setText("o");
        assertNotNull(JobRun.await(search, "Boris Holm", 3000));
        assertNotNull(JobRun.await(search, "Night owls", 1000));
        JobRun.tap(JobRun.await(search, search.getString(R.string.discover_search_news), 1000));
        assertNotNull(JobRun.await(search, "Meeting on Friday at the old mill.", 3000));
    }

    /** Opens the search screen from the search tab's search field, as the user does. */
    public static Activity search(MainActivity main) throws Exception {
        main.findViewById(R.id.menu_search).performClick();
        JobRun.idle(500);
        TestViews.touch(main.findViewById(R.id.search_view));
        return JobRun.next(main);
    }

    public static EditText field(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
