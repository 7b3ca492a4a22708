/*
 * Drives the AppUseTime singleton through opens, closes and section calls with explicit
 * timestamps. It then flushes StatsTracker and reads the saved events from the "stats_tracker"
 * preferences. It expects exactly one app_use_time event whose times hold the closed feed section,
 * then the whole app with open 1000 and close 5000.
 */
package com.vk.stats;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.vk.core.util.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.data.StatsTracker;

/** Time in sections is gathered while the app is open and sent as one app_use_time event when it closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUseTimeTest {

    @Test
    public void closingTheAppSendsTheClosedSectionsAndTheAppItself() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set first, so code that reads AppContextHolder gets the test application.
        AppContextHolder.appContext = context;
        AppUseTime app = AppUseTime.INSTANCE;

        app.openApp(1000L);
        // A second open while already open: the app entry below still reports 1000, so the first
        // open time is kept.
        app.openApp(2000L);
        AppUseTime.openSection(AppUseTime.Section.feed);
        AppUseTime.closeSection(AppUseTime.Section.feed);
        // Closing a section that was never opened adds no entry; times ends up with only two.
        AppUseTime.closeSection(AppUseTime.Section.im);
        // Still open when the app closes, so it does not appear in times.
        AppUseTime.openSection(AppUseTime.Section.friends);
        app.closeApp(5000L);

        StatsTracker.flush();
        // The flush and then the commit put the events into preferences before they are read back.
        StatsTracker.getInstance().getStore().commit();
        JSONArray events = new JSONArray(context.getSharedPreferences("stats_tracker", Context.MODE_PRIVATE).getString("events", "[]"));
        JSONObject event = null;
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            if ("app_use_time".equals(events.getJSONObject(i).getString("e"))) {
                event = events.getJSONObject(i);
                count++;
            }
        }
        // Exactly one event, even though openApp was called twice.
        assertEquals(1, count);
        JSONArray times = event.getJSONObject("params").getJSONArray("times");
        assertEquals(2, times.length());
        assertEquals("feed", times.getJSONObject(0).getString("target"));
        JSONObject whole = times.getJSONObject(1);
        assertEquals("app", whole.getString("target"));
        assertEquals(1000L, whole.getLong("time_open"));
        assertEquals(5000L, whole.getLong("time_close"));
    }
}
