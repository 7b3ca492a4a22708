/*
 * Starts the documents fragment inside FragmentWrapperActivity against a stubbed
 * execute.getDocuments answer. It checks that both returned titles appear and that the request
 * carried owner_id 1. setUp registers the canned answer before any activity exists, so the
 * fragment's first load receives it. tearDown stops the server so the next test starts from a
 * fresh one.
 */
package sova.x.fragments.documents;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The documents screen (the menu's) lists the user's documents of execute.getDocuments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentsViewFragmentTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // Two documents of types 1 and 3, with per-type counts (All 2, Text 1, GIF 1) that add up
        // to the two items, so the list has one text row and one GIF row.
        api.answer("/method/execute.getDocuments", "{\"response\":{\"docs\":{\"count\":2,\"items\":["
                + "{\"id\":8,\"owner_id\":1,\"title\":\"notes.txt\",\"size\":100,\"ext\":\"txt\",\"type\":1,\"date\":1500000000,\"url\":\"http://127.0.0.1/8\"},"
                + "{\"id\":7,\"owner_id\":1,\"title\":\"owl.gif\",\"size\":200,\"ext\":\"gif\",\"type\":3,\"date\":1500000000,\"url\":\"http://127.0.0.1/7\"}]},"
                + "\"types\":[{\"id\":-1,\"name\":\"All\",\"count\":2},{\"id\":1,\"name\":\"Text\",\"count\":1},{\"id\":3,\"name\":\"GIF\",\"count\":1}],\"docs_enabled\":1}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsTheUsersDocuments() throws Exception {
        // setup() drives the activity through create, start and resume, so the fragment is
        // attached and has sent its first request before the await below.
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new FragmentLauncher(DocumentsViewFragment.class).createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestViews.await(activity, "notes.txt", "owl.gif"));
        // get(0) is the first recorded execute.getDocuments form, and its owner_id must be 1, the
        // owner the stubbed items carry.
        assertEquals("1", api.forms("/method/execute.getDocuments").get(0).get("owner_id"));
    }
}
