/*
 * Attaches the document chooser with owner_id 42 in its arguments. A local API server answers
 * execute.getDocuments with one text document and two types, All and Text. The test polls until a
 * SubPagerOfList inside the fragment's RecyclerView has at least two children in its first child.
 * It then checks the owner id sent and the tab labels in order.
 */
package sova.x.fragments.documents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.ui.widget.SubPagerOfList;
import sova.x.TestViews;

/** The document chooser loads the owner's document tabs in one call and shows them as the tabs of its pager row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentsChooserFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        // The types array, All then Text, is what the pager row must show as tabs, in that order.
        api.answer("/method/execute.getDocuments", "{\"response\":{\"docs\":{\"count\":1,\"items\":[{\"id\":3,\"owner_id\":42,"
                + "\"title\":\"a.txt\",\"size\":10,\"ext\":\"txt\",\"type\":1,\"date\":1500000000,\"url\":\"http://localhost/a\"}]},"
                + "\"types\":[{\"id\":-1,\"name\":\"All\",\"count\":1},{\"id\":1,\"name\":\"Text\",\"count\":1}],\"docs_enabled\":1}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void showsTheTabsOfTheOwnersDocuments() throws Exception {
        DocumentsChooserFragment fragment = new DocumentsChooserFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", 42);
        fragment.setArguments(args);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = sova.x.TestViews.findList(fragment.getView());
        SubPagerOfList pager = null;
        // Each pass sleeps 50 ms, idles the main looper and lays out the list so newly bound rows
        // exist as views, then searches the list again. The loop runs for at most 100 passes.
        for (int i = 0; i < 100 && (pager == null || ((ViewGroup) pager.getChildAt(0)).getChildCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            sova.x.JobRun.layout(list);
            pager = sova.x.TestViews.find(list, SubPagerOfList.class);
        }
        // lastForm reads the most recent execute.getDocuments form, so if the call repeated, the
        // latest one is checked.
        assertEquals("42", api.lastForm("/method/execute.getDocuments").get("owner_id"));
        ViewGroup tabs = (ViewGroup) pager.getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("All", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Text", ((TextView) tabs.getChildAt(1)).getText().toString());
    }
}
