/*
 * Drives SearchVideoListFragment inside a plain Activity. A search must send video.search with
 * that query as q and hd "0" and list both canned videos. Turning on the HD-only filter in the
 * expandable bar and collapsing the bar must then send a second search with hd "1". One canned
 * reply from setUp serves both searches, and each wait polls the main looper because results
 * arrive asynchronously.
 */
package sova.x.fragments.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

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

/** The video search lists what video.search finds; a filter changed in the open bar searches again when the bar closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchVideoListFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        api.answer("/method/video.search", "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"owner_id\":5,\"title\":\"Owls\"},"
                + "{\"id\":2,\"owner_id\":5,\"title\":\"More owls\"}]}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void searchListsTheFoundVideosAndAFilterSearchesAgain() throws Exception {
        SearchVideoListFragment fragment = SearchVideoListFragment.newInstance(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists before search and getView
        // are called.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.search("owls");
        RecyclerView list = findList(fragment.getView());
        // The form is read only after both rows arrived, so it belongs to this search.
        waitFor(list, 2);
        assertEquals("owls", api.lastForm("/method/video.search").get("q"));
        assertEquals("0", api.lastForm("/method/video.search").get("hd"));

        // The bar's first child is clicked before hd_only, which puts the filter change inside an
        // open bar.
        View bar = fragment.getView().findViewById(R.id.expandable);
        ((ViewGroup) bar).getChildAt(0).performClick();
        bar.findViewById(R.id.hd_only).performClick();
        // Collapsing the bar is what must trigger the new search; the loop waits until a second
        // form has been posted.
        fragment.collapseBar();
        for (int i = 0; i < 100 && api.forms("/method/video.search").size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // lastForm now returns the second search's form.
        assertEquals("1", api.lastForm("/method/video.search").get("hd"));
    }

    /**
     * Waits up to 100 × 50 ms for the count to reach the target, then requires it exactly, so more
     * rows than expected also fail.
     */
    private static void waitFor(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }
}
