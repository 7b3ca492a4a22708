/*
 * Feeds the DataStore singleton a ping address and three image fetches, flushes it, and checks
 * what reaches the local server. The expected result is one request to /ping and one
 * network_benchmark event in stats.trackEvents. tearDown clears the store so its counts do not
 * carry into other tests.
 */
package sova.x.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * The minute's image timings and the ping of the address from account.getPingUrl go out as one stats event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/stats.trackEvents", "{\"response\":1}");
    }

    @After
    public void tearDown() {
        DataStore.getInstance().clear();
        api.stop();
    }


    @Test
    public void flushPingsAndReportsTheImageFetches() throws Exception {
        DataStore store = DataStore.getInstance();
        // The ping URL points at the local server so the flush's ping is recorded; "main" comes
        // back as ping_key.
        store.update(api.base() + "/ping", "main");
        // The first numbers, 100 and 300, average to avg_ms 200, and the fourth, 1000 and 3000,
        // sum to bytes 4000. The failure below counts once in failed and adds to neither.
        store.onSuccess("http://img/1", 100, 50, 1000, false, null);
        store.onSuccess("http://img/2", 300, 50, 3000, true, null);
        store.onFailure("http://img/3", 10, 0, 0, new Exception(), false, false);
        store.flush();
        assertEquals(1, api.forms("/ping").size());
        // The event is read from stats.trackEvents only after StatsTracker.send has run.
        StatsTracker.send();
        JSONArray sent = new JSONArray(api.forms("/method/stats.trackEvents").get(0).get("events"));
        JSONObject params = null;
        // Other events may share the batch, so the benchmark event is picked out by its "e" name.
        for (int i = 0; i < sent.length(); i++) {
            if ("network_benchmark".equals(sent.getJSONObject(i).getString("e"))) params = sent.getJSONObject(i).getJSONObject("params");
        }
        assertEquals(2, params.getInt("images"));
        assertEquals(1, params.getInt("failed"));
        assertEquals(4000, params.getLong("bytes"));
        assertEquals(200, params.getLong("avg_ms"));
        assertEquals("main", params.getString("ping_key"));
        // The ping time depends on the machine, so only a non-negative value is required.
        assertTrue(params.getLong("ping_ms") >= 0);
    }
}
