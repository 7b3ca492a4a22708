package sova.x.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.vk.core.util.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import sova.api.APIException;

/**
 * Events go out in one stats.trackEvents call to a local server; a failed call keeps them for the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatsTrackerTest {

    private HttpServer server;
    private final List<String> sentEvents = new ArrayList<>();
    private volatile String answer = "{\"response\":1}";

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/stats.trackEvents", exchange -> {
            String body = read(exchange.getRequestBody());
            for (String pair : body.split("&")) {
                if (pair.startsWith("events=")) sentEvents.add(URLDecoder.decode(pair.substring(7), "UTF-8"));
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext).edit()
                .putString("apiHost", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    @Test
    public void sentEventsGoOutOnceInOneCall() throws Exception {
        StatsTracker.event("open_screen").put("screen", "news").send();
        StatsTracker.event("tap").put("count", 2).commit();
        StatsTracker.send();
        assertEquals(1, sentEvents.size());
        JSONArray events = new JSONArray(sentEvents.get(0));
        assertEquals(2, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("open_screen", first.getString("e"));
        assertEquals("news", first.getJSONObject("params").getString("screen"));
        assertEquals(2, events.getJSONObject(1).getJSONObject("params").getInt("count"));
        StatsTracker.send();
        assertEquals(1, sentEvents.size());
    }

    @Test
    public void failedSendKeepsEventsForTheNextOne() throws Exception {
        StatsTracker.event("like").send();
        answer = "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal server error\"}}";
        try {
            StatsTracker.send();
            fail("error expected");
        } catch (APIException e) {
            assertEquals(10, e.code);
        }
        answer = "{\"response\":1}";
        StatsTracker.send();
        assertEquals(2, sentEvents.size());
        assertEquals("like", new JSONArray(sentEvents.get(1)).getJSONObject(0).getString("e"));
    }
}
