/*
 * Launches the communities fragment in FragmentWrapperActivity against a stubbed groups.get answer
 * with one administered club and one page, and checks that both names appear.
 * Groups.markChanged(true) runs both before and after the test so the Groups store loads again
 * instead of keeping entries from another test.
 */
package sova.x.fragments.groups;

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
import sova.x.data.Groups;

import static org.junit.Assert.assertTrue;

/** The communities screen lists the signed-in user's communities (groups.get) on its first tab. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupsFragmentTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        Groups.markChanged(true); // a store another test filled loads again
        // is_admin and admin_level on the first item and type page on the second; the test reads
        // only the two names.
        api.answer("/method/groups.get", "{\"response\":{\"count\":2,\"items\":["
                + "{\"id\":3,\"name\":\"Owl club\",\"is_admin\":1,\"admin_level\":3},{\"id\":4,\"name\":\"Night page\",\"type\":\"page\"}]}}");
    }

    @After
    public void tearDown() {
        Groups.markChanged(true); // the next test's store loads again
        api.stop();
    }

    @Test
    public void listsTheUsersCommunities() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new FragmentLauncher(GroupsFragment.class).createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestViews.await(activity, "Owl club", "Night page"));
        // The check accepts one or more groups.get requests rather than exactly one.
        assertTrue(api.forms("/method/groups.get").size() >= 1);
    }
}
