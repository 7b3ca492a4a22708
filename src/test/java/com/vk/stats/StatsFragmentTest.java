/*
 * Launches StatsFragment through FragmentLauncher in FragmentWrapperActivity, with the
 * LocalApiServer answering stats.get with two days of data. It finds the fragment and reads its
 * private pages SparseArray, and each page's private adapter, by reflection. It waits for the
 * visitors adapter to fill, then checks the request form and the three pages' row counts. Finally
 * it binds the visitors adapter to a separate RecyclerView to read the first row's title.
 */
package com.vk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.widget.TextView;

import com.vk.navigation.FragmentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.R;
import sova.x.TestViews;

/**
 * The statistics screen asks stats.get for the user's week and lays the charts out on its three pages: reach,
 * visitors (views, cities, devices, followers) and activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatsFragmentTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // The first day has visitors, views, mobile views, cities and likes; the second has only
        // visitors and views.
        api.answer("/method/stats.get", "{\"response\":["
                + "{\"period_from\":\"2026-12-02\",\"visitors\":{\"visitors\":3,\"views\":5,\"mobile_views\":2,"
                + "\"cities\":[{\"name\":\"Oslo\",\"count\":3}]},\"activity\":{\"likes\":1}},"
                + "{\"period_from\":\"2026-12-01\",\"visitors\":{\"visitors\":1,\"views\":2}}]}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * getDeclaredField looks only at the object's exact class. A field declared on a superclass
     * would throw NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void loadedWeekFillsTheThreePages() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new FragmentLauncher(StatsFragment.class).createIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
        StatsFragment stats = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof StatsFragment) stats = (StatsFragment) f;
        }
        // Keys 0, 1 and 2 are the reach, visitors and activity pages.
        SparseArray<?> pages = (SparseArray<?>) field(stats, "pages");
        RecyclerView.Adapter<?> visitors = (RecyclerView.Adapter<?>) field(pages.get(1), "adapter");
        // Polls up to 100 rounds of 50 ms while the answer reaches the adapter.
        for (int i = 0; i < 100 && visitors.getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> form = api.forms("/method/stats.get").get(0);
        assertEquals("1", form.get("user_id"));
        // The request asks for the cities, countries and sex_age breakdowns, in that comma-joined
        // order.
        assertEquals("cities,countries,sex_age", form.get("filters"));
        assertEquals(1, ((RecyclerView.Adapter<?>) field(pages.get(0), "adapter")).getItemCount());
        // The visitors page yields four rows: views, cities, devices and followers.
        assertEquals(4, visitors.getItemCount());
        assertEquals(1, ((RecyclerView.Adapter<?>) field(pages.get(2), "adapter")).getItemCount());

        // The visitors page's rows, laid out in a list of their own (the pager makes the page's view only when shown).
        RecyclerView list = new RecyclerView(activity);
        // A RecyclerView without a layout manager lays out no children.
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(visitors);
        list.measure(0, 0);
        // A tall 6000 px layout so the rows get laid out as children.
        list.layout(0, 0, 1080, 6000);
        assertTrue(list.getChildCount() > 0);
        // The first visitors row is titled with the unique visitors and views string.
        assertEquals(activity.getString(R.string.stats_unique_visitors_and_views),
                ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
