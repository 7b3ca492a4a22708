/*
 * Attaches the video picker against a local API server. For execute.videoGetTabs the server
 * reports albums but no user or uploaded videos, and "/" gets an empty list answer. The test polls
 * the toolbar for a Spinner, which must carry two tabs with the albums tab second. Selecting each
 * position must put the matching child fragment into fragment_holder.
 */
package sova.x.fragments.attachmentspicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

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
import sova.x.fragments.videos.AddedVideosFragment;
import sova.x.fragments.videos.VideoAlbumsFragment;

/** The video picker offers a tab for each kind of video the user has; choosing a tab shows its list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickVKVideoFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        api.answer("/method/execute.videoGetTabs", "{\"response\":{\"albums\":2,\"user_videos\":0,\"uploaded\":0}}");
        api.answer("/", "{\"response\":{\"count\":0,\"items\":[]}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void offersTheTabsOfTheUsersVideos() throws Exception {
        PickVKVideoFragment fragment = new PickVKVideoFragment();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Spinner tabs = null;
        // The spinner is not found right after commitNow. Each pass sleeps 50 ms, idles the main
        // looper and searches the toolbar's direct children, for at most 100 passes.
        for (int i = 0; i < 100 && tabs == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            tabs = findSpinner(fragment.getToolbar(activity));
        }
        assertEquals("42", api.forms("/method/execute.videoGetTabs").get(0).get("owner_id"));
        // albums is 2 while user_videos and uploaded are 0, yet two tabs show: position 0 leads to
        // AddedVideosFragment and position 1 to the albums.
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals(activity.getString(R.string.video_albums), tabs.getAdapter().getItem(1).toString());

        // The listener is called directly and the child transaction is flushed by hand, so the
        // holder's fragment can be checked at once.
        tabs.getOnItemSelectedListener().onItemSelected(tabs, null, 0, 0);
        fragment.getChildFragmentManager().executePendingTransactions();
        assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.fragment_holder) instanceof AddedVideosFragment);
        tabs.getOnItemSelectedListener().onItemSelected(tabs, null, 1, 1);
        fragment.getChildFragmentManager().executePendingTransactions();
        assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.fragment_holder) instanceof VideoAlbumsFragment);
    }

    /**
     * Looks only at direct children and returns the first Spinner. A null group, as when the
     * toolbar is not there yet, also gives null.
     */
    private static Spinner findSpinner(ViewGroup group) {
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Spinner) {
                return (Spinner) group.getChildAt(i);
            }
        }
        return null;
    }
}
