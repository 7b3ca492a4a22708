/*
 * Drives the friend requests screen against a local API server that answers the requests endpoint
 * with one incoming request and one recommendation. The test waits on the main looper until the
 * adapter holds its four rows. It then checks their order, with null items standing for section
 * headers. Finally it lays out the list, taps the request row's accept button and reads the form
 * sent to friends.add.
 */
package com.vk.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.vk.lists.RecyclerPaginatedView;
import com.vk.navigation.FragmentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.RequestUserProfile;
import sova.x.TestViews;

/**
 * The friend requests screen lists the new request, then the recommendations; accepting the request
 * sends friends.add for its user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendRequestsFragmentTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/", "{\"response\":1}");
        api.answer("/method/friends.get", "{\"response\":{\"count\":0,\"items\":[]}}");
        // User 5 appears under "friends" with a message and is resolved through "profiles". User 7
        // is a full profile under "recommendations". Together they give the two data rows the test
        // expects.
        api.answer("/method/execute.getFriendRequests", "{\"response\":{"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}],"
                + "\"friends\":{\"count\":1,\"items\":[{\"user_id\":5,\"message\":\"Hi!\"}]},"
                + "\"requests\":{\"count\":1,\"items\":[]},"
                + "\"recommendations\":{\"count\":1,\"items\":[{\"id\":7,\"first_name\":\"Eva\",\"last_name\":\"Moss\"}]}}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsTheRequestThenRecommendationsAndAcceptSendsFriendsAdd() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new FragmentLauncher(FriendRequestsFragment.class).createIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
        RecyclerView list = ((RecyclerPaginatedView) activity.findViewById(R.id.rpb_list)).getRecyclerView();
        // The activity hosts the fragment, so it is found by type among the attached fragments.
        FriendRequestsFragment fragment = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof FriendRequestsFragment) fragment = (FriendRequestsFragment) f;
        }
        // The adapter is read through a companion helper rather than taken from the RecyclerView.
        FriendRequestsAdapter adapter = FriendRequestsFragment.Companion.getAdapter(fragment);
        // Loads finish off the main thread, so the loop sleeps and drains the main looper, up to
        // 100 × 50 ms = 5 s, until the four rows appear.
        for (int i = 0; i < 100 && adapter.getItemCount() < 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RequestUserProfile p = adapter.getItem(i);
            // A null item is a section header; recommendations get a " (rec)" suffix, so the order
            // of sections and their kind are checked in one string.
            rows.add(p == null ? "header" : p.firstName + (p.isRecommendation ? " (rec)" : ""));
        }
        assertEquals("[header, Ivo, header, Eva (rec)]", rows.toString());

        // Measuring and laying out with a tall 1000 × 4000 box makes the view holder at position
        // 1, the first request row, exist so its button can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.positive).performClick();
        // Waits for the friends.add form, then expects the request's user id and the screen's ref.
        Map<String, String> form = api.awaitForms("/method/friends.add", true).get(0);
        assertEquals("5", form.get("user_id"));
        assertEquals("friends_requests", form.get("ref"));
    }
}
