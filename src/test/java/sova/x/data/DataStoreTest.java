package sova.x.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The minute's image timings and the ping of the address from account.getPingUrl go out as one stats event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    private HttpServer server;
    private final AtomicInteger pings = new AtomicInteger();
    private final AtomicReference<String> events = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", exchange -> {
            pings.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/method/stats.trackEvents", exchange -> {
            String body = read(exchange.getRequestBody());
            for (String pair : body.split("&")) {
                if (pair.startsWith("events=")) events.set(URLDecoder.decode(pair.substring(7), "UTF-8"));
            }
            byte[] out = "{\"response\":1}".getBytes(StandardCharsets.UTF_8);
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
        DataStore.getInstance().clear();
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
    public void flushPingsAndReportsTheImageFetches() throws Exception {
        DataStore store = DataStore.getInstance();
        store.update("http://127.0.0.1:" + server.getAddress().getPort() + "/ping", "main");
        store.onSuccess("http://img/1", 100, 50, 1000, false, null);
        store.onSuccess("http://img/2", 300, 50, 3000, true, null);
        store.onFailure("http://img/3", 10, 0, 0, new Exception(), false, false);
        store.flush();
        assertEquals(1, pings.get());
        StatsTracker.send();
        JSONArray sent = new JSONArray(events.get());
        JSONObject params = null;
        for (int i = 0; i < sent.length(); i++) {
            if ("network_benchmark".equals(sent.getJSONObject(i).getString("e"))) params = sent.getJSONObject(i).getJSONObject("params");
        }
        assertEquals(2, params.getInt("images"));
        assertEquals(1, params.getInt("failed"));
        assertEquals(4000, params.getLong("bytes"));
        assertEquals(200, params.getLong("avg_ms"));
        assertEquals("main", params.getString("ping_key"));
        assertTrue(params.getLong("ping_ms") >= 0);
    }
}
