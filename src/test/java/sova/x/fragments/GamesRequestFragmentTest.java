/*
 * Robolectric tests for the game requests screen against a local API server whose getRequests
 * reply is set in setUp. That reply holds two items, a single request from Ann (id 5) and an
 * invite from both Ann and Bob (id 6), together with their profiles and game 7. The first test
 * checks how the invite row names its senders, then cancels the first request. It checks that the
 * row leaves the list and the server gets the delete for id 5. The second test replaces the reply
 * with one lacking game data and checks that OK asks for the game by id.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;

/** The game requests screen lists the server's requests with their senders; a hidden request leaves the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GamesRequestFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        api.answer("/method/apps.getRequests", "{\"response\":{\"count\":2,\"items\":["
                + "{\"id\":5,\"type\":\"request\",\"app_id\":7,\"from_id\":2,\"date\":1500000000,\"text\":\"Help me\"},"
                + "{\"id\":6,\"type\":\"invite\",\"app_id\":7,\"from\":[2,3],\"date\":1500000000,\"text\":\"\"}],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"sex\":1},{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"sex\":2}],"
                + "\"apps\":[{\"id\":7,\"title\":\"Farm\",\"type\":\"html5_game\"}]}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsTheRequestsAndDropsAHiddenOne() throws Exception {
        GamesRequestFragment fragment = new GamesRequestFragment();
        fragment.setArguments(GamesRequestFragment.createArguments(null, "menu"));
        RecyclerView list = TestViews.showList(fragment, 2);
        assertEquals(2, list.getAdapter().getItemCount());
        sova.x.JobRun.layout(list);
        View invite = list.getLayoutManager().findViewByPosition(1);
        // The invite's from list [2, 3] becomes both names joined by "and", followed by the
        // games_invites string.
        assertEquals("Ann Lee and Bob Ray " + fragment.getString(R.string.games_invites),
                ((TextView) invite.findViewById(R.id.friend_req_name)).getText().toString());

        // Position 0 is the single request with id 5; its cancel button is clicked.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.app_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is gone as soon as the main looper is drained, before the delete request is
        // awaited below.
        assertEquals(1, list.getAdapter().getItemCount());
        api.awaitForms("/method/apps.deleteRequest", false);
        // request_id must be 5, the id of the cancelled request.
        assertEquals("5", api.lastForm("/method/apps.deleteRequest").get("request_id"));
    }

    @Test
    public void okOnARequestWithoutItsGameLoadsTheGameById() throws Exception {
        // Replaces the setUp reply with one that has no apps array, so request 5 points at game 7
        // without the game's details.
        api.answer("/method/apps.getRequests", "{\"response\":{\"count\":1,\"items\":["
                + "{\"id\":5,\"type\":\"request\",\"app_id\":7,\"from_id\":2,\"date\":1500000000,\"text\":\"Help me\"}],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"sex\":1}]}}");
        GamesRequestFragment fragment = new GamesRequestFragment();
        fragment.setArguments(GamesRequestFragment.createArguments(null, "menu"));
        RecyclerView list = TestViews.showList(fragment, 1);
        sova.x.JobRun.layout(list);

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.app_ok).performClick();

        // The app_id sent is 7, taken from the request's own app_id.
        assertEquals("7", api.awaitForms("/method/execute.getAppAndUser", true).get(0).get("app_id"));
    }
}
