/*
 * Robolectric tests for the two ban lists, the news feed one and the stories one, each run against
 * a fresh local API server. Each test opens its list inside FragmentWrapperActivity, checks that
 * both banned entries show, and clicks the action button on one row. It then polls until the
 * adapter drops to one row and checks what was sent to the unban method. openList and waitFor
 * sleep and drain the main looper in turns so that work posted to it runs while the test waits.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.vk.navigation.FragmentLauncher;
import com.vk.stories.StoriesFilterListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;

/**
 * The lists of whom the news feed and the stories hide: each shows the hidden users and communities,
 * and its remove button lifts the ban and takes the row away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterListFragmentTest {

    /**
     * Created anew by setUp for each test and stopped by tearDown, so replies set in one test
     * never reach another.
     */
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void tappingAHiddenCommunityLiftsItsBan() throws Exception {
        // One profile and one group give two rows; the group_ids check below shows the community
        // with id 5 is expected at child index 1.
        api.answer("/method/newsfeed.getBanned", "{\"response\":{\"profiles\":[{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],"
                + "\"groups\":[{\"id\":5,\"name\":\"Owls\"}]}}");
        api.answer("/method/newsfeed.deleteBan", "{\"response\":1}");
        Intent intent = new FragmentLauncher(NewsfeedFilterListFragment.class).createIntent(RuntimeEnvironment.getApplication());
        RecyclerView rows = openList(intent);
        assertEquals(2, rows.getAdapter().getItemCount());

        // Child index 1 is the second row laid out, which here is the community, not the user.
        rows.getChildAt(1).findViewById(R.id.action).performClick();
        // Waits at most 50 × 50 ms = 2.5 s for the row count to fall from 2 to 1.
        waitFor(rows, 1);
        // lastForm yields the fields of the latest request to that path; the unban must name the
        // group by its id 5 in group_ids.
        assertEquals("5", api.lastForm("/method/newsfeed.deleteBan").get("group_ids"));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void tappingAUserHiddenFromStoriesShowsTheirStoriesAgain() throws Exception {
        api.answer("/method/stories.getBanned", "{\"response\":{\"profiles\":[{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
                + "{\"id\":8,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
        // The reply holds an empty list, but the test still expects only the tapped row to go, as
        // the count of 1 below shows.
        api.answer("/method/execute.storiesDeleteBan", "{\"response\":{\"count\":0,\"items\":[]}}");
        RecyclerView rows = openList(new StoriesFilterListFragment.FilterListFragmentBuilder().createIntent(RuntimeEnvironment.getApplication()));
        assertEquals(2, rows.getAdapter().getItemCount());

        rows.getChildAt(0).findViewById(R.id.action).performClick();
        waitFor(rows, 1);
        // Checks only that an unban request was sent, not which user it named.
        assertFalse(api.forms("/method/execute.storiesDeleteBan").isEmpty());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    /**
     * setup() takes the activity through creation and resume before the list is looked for. The
     * loop stops once two rows are laid out or after 50 rounds (about 2.5 s). It returns the list
     * even on timeout, so the caller's count assertion reports the failure.
     */
    private static RecyclerView openList(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        RecyclerView rows = sova.x.TestViews.findList(activity.getWindow().getDecorView());
        for (int i = 0; i < 50 && rows.getChildCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return rows;
    }

    /**
     * Polls the adapter's item count, not the laid-out children, and returns quietly on timeout so
     * the following assertion fails with the real count.
     */
    private static void waitFor(RecyclerView rows, int count) throws InterruptedException {
        for (int i = 0; i < 50 && rows.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
