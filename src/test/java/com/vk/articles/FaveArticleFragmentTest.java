/*
 * Shows FaveArticleFragment while a local API server answers fave.getArticles with one article and
 * its author's profile. The test then checks the text of the single row the list draws. The author
 * name shown comes from the profiles array: owner_id 5 matches the profile "Ann Lee".
 */
package com.vk.articles;

import static org.junit.Assert.assertEquals;
import static sova.x.TestViews.showList;

import android.app.Application;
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

/** The favourite articles screen lists the articles the server gives, with their authors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaveArticleFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        api.answer("/method/fave.getArticles", "{\"response\":{\"count\":1,\"items\":[{\"id\":8,\"owner_id\":5,\"title\":\"Owls\","
                + "\"subtitle\":\"At night\",\"state\":\"available\",\"published_date\":1500000000,\"view_url\":\"https://example.org/a\"}],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsTheFavouriteArticles() throws Exception {
        FaveArticleFragment fragment = new FaveArticleFragment();
        RecyclerView list = showList(fragment, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // Measured and laid out by hand at 1000 by 1000, so the RecyclerView creates a child view
        // for row 0; without a layout pass getChildAt(0) would return null.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(0);
        // The title comes from the article's "title" field; the subtitle "At night" is not
        // checked.
        assertEquals("Owls", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tv_author)).getText().toString());
    }
}
