/*
 * Checks that StatsTracker sends its batched events in one stats.trackEvents form field "events",
 * a JSON array of objects with "e" and "params". A successful send leaves nothing to send again.
 * An API error throws APIException and keeps the events for the next send. StatsTracker is static,
 * so setUp empties it before each test.
 */
package sova.x.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import sova.api.APIException;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * Events go out in one stats.trackEvents call to a local server; a failed call keeps them for the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatsTrackerTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // The default answer is success; the failure test overrides it for one call.
        api.answer("/method/stats.trackEvents", "{\"response\":1}");
        // drop the events other tests left in the tracker
        StatsTracker.flush();
        // Taking from the store after flush discards what earlier tests left, so the request
        // counts below start from zero.
        StatsTracker.getInstance().getStore().take();
    }

    @After
    public void tearDown() {
        api.stop();
    }


    @Test
    public void sentEventsGoOutOnceInOneCall() throws Exception {
        // An event ended with send() and one ended with commit() both go out in the single request
        // below, in this order.
        StatsTracker.event("open_screen").put("screen", "news").send();
        StatsTracker.event("tap").put("count", 2).commit();
        StatsTracker.send();
        assertEquals(1, api.forms("/method/stats.trackEvents").size());
        JSONArray events = new JSONArray(api.forms("/method/stats.trackEvents").get(0).get("events"));
        assertEquals(2, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("open_screen", first.getString("e"));
        assertEquals("news", first.getJSONObject("params").getString("screen"));
        assertEquals(2, events.getJSONObject(1).getJSONObject("params").getInt("count"));
        // A second send with nothing new makes no request, so the count stays at one.
        StatsTracker.send();
        assertEquals(1, api.forms("/method/stats.trackEvents").size());
    }

    @Test
    public void failedSendKeepsEventsForTheNextOne() throws Exception {
        StatsTracker.event("like").send();
        // error_code 10 must surface as APIException.code.
        api.answer("/method/stats.trackEvents", "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal server error\"}}");
        try {
            StatsTracker.send();
            fail("error expected");
        } catch (APIException e) {
            assertEquals(10, e.code);
        }
        api.answer("/method/stats.trackEvents", "{\"response\":1}");
        // Form 0 is the failed request and form 1 the retry, which must carry the kept "like"
        // event.
        StatsTracker.send();
        assertEquals(2, api.forms("/method/stats.trackEvents").size());
        assertEquals("like", new JSONArray(api.forms("/method/stats.trackEvents").get(1).get("events")).getJSONObject(0).getString("e"));
    }
}
