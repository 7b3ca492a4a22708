/*
 * Opens the wiki view through FragmentWrapperActivity, with an intent built by
 * WikiViewFragment.Builder for owner -3 and page 7, while a local API server answers pages.get.
 * The test waits for the title on screen, then checks the form sent and the HTML handed to the
 * WebView.
 */
package sova.x.fragments;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wiki page shows the HTML of pages.get under the page's title. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WikiViewFragmentTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // The title in this answer is what the test waits for on screen. The html field must reach
        // the WebView unchanged.
        api.answer("/method/pages.get", "{\"response\":{\"id\":7,\"title\":\"Owl rules\",\"html\":\"<p>Hoot at night</p>\",\"view_url\":\"http://127.0.0.1/page\"}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void showsThePagesHtmlUnderItsTitle() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new WikiViewFragment.Builder().setOwnerId(-3).setPageId(7)
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(TestViews.await(activity, "Owl rules"));
        Map<String, String> form = api.forms("/method/pages.get").get(0);
        // The negative owner id is sent as is, with its minus sign.
        assertEquals("-3", form.get("owner_id"));
        assertEquals("7", form.get("page_id"));
        // The shadow records the last loadDataWithBaseURL call; its data must be exactly the
        // page's html.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(TestViews.find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL();
        assertEquals("<p>Hoot at night</p>", page.data);
    }
}
