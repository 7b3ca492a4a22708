/*
 * Drives RestoreSearchFragment inside FragmentWrapperActivity under Robolectric, against the
 * LocalApiServer that TestViews.prepare returns, with canned execute.searchPeople answers. The
 * first test waits for the found user to be listed and checks that the token given to the Builder
 * went out as access_token. It then taps the first row and expects the activity to finish with
 * RESULT_OK and that user's id. The second test holds back the first page's answer until new
 * search parameters have been posted on the EventBus, then checks that only the page fetched with
 * those parameters is listed. Both tests poll in short sleeps, draining the main looper between
 * them so work posted by the request reaches the views.
 */
package com.vk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.vk.lists.RecyclerPaginatedView;
import com.vk.rxbinding.EventBus;
import com.vk.search.fragment.RestoreSearchFragment;
import com.vk.search.view.PeopleSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;
import sova.x.UserProfile;

/** The restore people search sends the page's token, lists the found users and hands the tapped one back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestoreSearchFragmentTest {
    /**
     * Made fresh in setUp and stopped in tearDown, so each test reads only the forms posted during
     * its own run.
     */
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // Default answer: one profile with id 5. The second test replaces it with an answer
        // computed from each posted form.
        api.answer("/method/execute.searchPeople", "{\"response\":{\"search\":{\"count\":1,\"items\":["
                + "{\"profile\":{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"},\"description\":\"Oslo\"}]}}}");
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        api.stop();
    }

    @Test
    public void tappedUserGoesBackToTheRestorePage() throws Exception {
        // The Builder puts the token into the launch intent. setup().visible() runs the lifecycle
        // through resume and attaches the window, so views can be found and laid out.
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new RestoreSearchFragment.Builder("t9").createIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
        RecyclerPaginatedView results = activity.findViewById(R.id.rv_search);
        RecyclerView list = results.getRecyclerView();
        // the found user, in the screen's own adapter (the list's adapter adds a loading row)
        for (int i = 0; i < 100 && results.getAdapter().getItemCount() == 0; i++) {
            // Up to 100 rounds of 50 ms, about 5 s. If nothing arrives, the assertions below fail
            // instead of the test hanging.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first request must carry the token passed to the Builder, unchanged, as
        // access_token.
        assertEquals("t9", api.forms("/method/execute.searchPeople").get(0).get("access_token"));
        // measure(0, 0) passes UNSPECIFIED specs. The explicit layout then gives the list room to
        // create its row views, without which getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // Child 0 is the row for user 5, the only item in the answer.
        list.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries a UserProfile under "user_profile" whose uid is 5, the id from
        // the canned answer.
        assertEquals(5, ((UserProfile) shadowOf(activity).getResultIntent().getParcelableExtra("user_profile")).uid);
    }

    @Test
    public void aPageAskedForTheOldParamsIsNotListedAfterTheParamsChange() throws Exception {
        // Released only after the new parameters are posted, so the old request's answer arrives
        // after the change.
        CountDownLatch paramsSet = new CountDownLatch(1);
        // A form with "sex" gets user 6 at once. Any other form waits on the latch and then gets
        // user 5.
        api.answer("/method/execute.searchPeople", form -> {
            if (form.containsKey("sex")) {
                return "{\"response\":{\"search\":{\"count\":1,\"items\":[{\"profile\":{\"id\":6,\"first_name\":\"Ola\",\"last_name\":\"Dahl\"}}]}}}";
            }
            try {
                // The timeout means a missed countDown holds the answering thread for 5 s at most;
                // after that it answers anyway.
                paramsSet.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "{\"response\":{\"search\":{\"count\":1,\"items\":[{\"profile\":{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}}]}}}";
        });
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new RestoreSearchFragment.Builder("t9").createIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
        RecyclerPaginatedView results = activity.findViewById(R.id.rv_search);
        // Waits until the first request has reached the server, so the parameters below are posted
        // while its answer is still held.
        api.awaitForms("/method/execute.searchPeople", true);
        // women only, as the parameters panel posts it, while the first page is still loading
        PeopleSearchParams params = new PeopleSearchParams();
        // The request then carries sex=female, which the last assertion checks.
        params.setGender(PeopleSearchParams.Companion.getGENDER_FEMALE());
        EventBus.getInstance().post(new PeopleSearchView.ParamsState(params, true));
        // Lets the fragment handle the event before the latch lets the stale answer through.
        shadowOf(Looper.getMainLooper()).idle();
        paramsSet.countDown();
        // About 1 s of sleeping and draining so the stale page is delivered to the fragment.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the main looper's clock 300 ms ahead, so tasks posted with a delay up to that
        // point run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Waits up to 5 s, without draining, for the second request (the one with sex) to reach
        // the server.
        for (int i = 0; i < 100 && api.forms("/method/execute.searchPeople").size() < 2; i++) {
            Thread.sleep(50);
        }
        // Drains again so the second request's answer reaches the adapter.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("female", api.lastForm("/method/execute.searchPeople").get("sex"));
        // One item: only the page fetched with the new parameters. Had the held page for user 5
        // also been listed, the count would be 2.
        assertEquals(1, results.getAdapter().getItemCount());
    }
}
