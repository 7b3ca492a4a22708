/*
 * Opens the find-friends screen through FragmentLauncher inside a wrapper activity, with the local
 * server answering friends.getRecommendations with two people. It then waits until both full names
 * appear on screen.
 */
package com.vk.friends.recommendations;

import android.app.Activity;
import android.app.Application;

import com.vk.navigation.FragmentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.TestViews;

import static org.junit.Assert.assertTrue;

/** The find-friends screen lists the people recommended (friends.getRecommendations). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendsRecommendationsFragmentTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // Only this method is answered; the two entries differ in id, name and common_count.
        api.answer("/method/friends.getRecommendations", "{\"response\":{\"count\":2,\"items\":["
                + "{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\",\"common_count\":2},"
                + "{\"id\":7,\"first_name\":\"Eva\",\"last_name\":\"Moss\",\"common_count\":1}]}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsThePeopleRecommended() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new FragmentLauncher(FriendsRecommendationsFragment.class)
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // TestViews.await returns whether every given text showed up, so one false result fails
        // the test.
        assertTrue(TestViews.await(activity, "Ivo Berg", "Eva Moss"));
    }
}
