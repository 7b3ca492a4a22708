/*
 * Builds the fragment through its Builder with block id 17 and a title, shows it until two items
 * are listed, and checks that the request sent block_id "17" and that the adapter holds the
 * answer's two profiles.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static sova.x.TestViews.showList;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The profiles of a music catalog block are listed as the server gives them, for the block the screen was opened with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicCatalogBlockProfilesFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        // Two profiles, Ann Lee and Bob Ray; the test expects an adapter of exactly this size.
        api.answer("/method/audio.getCatalogBlockById", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
                + "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsTheProfilesOfTheBlock() throws Exception {
        MusicCatalogBlockProfilesFragment fragment = (MusicCatalogBlockProfilesFragment)
                new MusicCatalogBlockProfilesFragment.Builder(17).setTitle("Artists").createFragment();
        RecyclerView list = showList(fragment, 2);
        // The id given to the Builder reaches the request as the string form field block_id.
        assertEquals("17", api.lastForm("/method/audio.getCatalogBlockById").get("block_id"));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
