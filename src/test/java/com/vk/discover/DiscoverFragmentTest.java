package com.vk.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The menu's search screen shows the posts the discover feed answers, with their text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoverFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void showsTheDiscoveredPosts() throws Exception {
        api.answer("/method/execute.getDiscover", "{\"response\":{\"items\":[{\"template\":\"post_text\",\"post\":{\"source_id\":2,"
                + "\"post_id\":10,\"from_id\":2,\"date\":1765800000,\"text\":\"First light over the lake.\"}}],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Boris\",\"last_name\":\"Holm\"}],\"groups\":[],\"next_from\":\"\"}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DiscoverFragment fragment = new DiscoverFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = findList(fragment.getView());
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(api.forms("/method/execute.getDiscover").isEmpty());
        sova.x.JobRun.layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(sova.x.TestViews.texts(list), sova.x.TestViews.texts(list).contains("First light over the lake."));
    }
}
