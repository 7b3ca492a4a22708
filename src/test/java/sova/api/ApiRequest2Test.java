package sova.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import sova.x.auth.AuthSession;

/**
 * Sends requests to a local server that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequest2Test {

    private HttpServer server;
    private final AtomicReference<String> path = new AtomicReference<>();
    private final Map<String, String> form = new HashMap<>();
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            form.clear();
            String body = read(exchange.getRequestBody());
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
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
        AuthSession.setSettings(new AuthSettings().setUserId(7).setAccessToken("tok"));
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

    static class CountRequest extends ApiRequest2<Integer> {
        CountRequest(int ownerId) {
            super("things.getCount");
            param("owner_id", ownerId).param("extended", true);
        }

        @Override
        public Object parseResponse(JSONObject response) throws Exception {
            return response.getJSONObject("response").getInt("count");
        }
    }

    @Test
    public void sendsMethodParamsAndTokenAndParsesTheAnswer() {
        answer = "{\"response\":{\"count\":42}}";
        Integer count = new CountRequest(-5).execSync();
        assertEquals(Integer.valueOf(42), count);
        assertEquals("/method/things.getCount", path.get());
        assertEquals("-5", form.get("owner_id"));
        assertEquals("1", form.get("extended"));
        assertEquals("tok", form.get("access_token"));
    }

    @Test
    public void errorAnswerReachesTheCallbackOnTheMainThread() throws Exception {
        answer = "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}";
        final AtomicReference<ApiRequest2.ApiError> error = new AtomicReference<>();
        new CountRequest(1).setCallback(new ResultListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                fail("no result expected");
            }

            @Override
            public void onError(ApiRequest2.ApiError apiError) {
                error.set(apiError);
            }
        }).exec();
        for (int i = 0; i < 100 && error.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(15, error.get().code);
        assertEquals("Access denied", error.get().message);
    }

    @Test
    public void captchaAnswerIsSentWithTheRepeatedCall() throws Exception {
        answer = "{\"error\":{\"error_code\":14,\"error_msg\":\"Captcha needed\",\"captcha_sid\":\"77\",\"captcha_img\":\"http://127.0.0.1/c.png\"}}";
        sova.x.CaptchaActivity.finished = false;
        sova.x.CaptchaActivity.result = null;
        final AtomicReference<Object> outcome = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                outcome.set(new CountRequest(3).execSync());
            } catch (Throwable e) {
                outcome.set(e);
            }
        });
        t.start();
        for (int i = 0; i < 100 && path.get() == null; i++) Thread.sleep(50);
        answer = "{\"response\":{\"count\":5}}";
        sova.x.CaptchaActivity.result = "k3y";
        sova.x.CaptchaActivity.finished = true;
        t.join(10000);
        assertEquals(Integer.valueOf(5), outcome.get());
        assertEquals("77", form.get("captcha_sid"));
        assertEquals("k3y", form.get("captcha_key"));
    }

    @Test
    public void observableDeliversResultAndApiException() {
        answer = "{\"response\":{\"count\":3}}";
        assertEquals(Integer.valueOf(3), new CountRequest(1).toObservable().blockingFirst());
        answer = "not json";
        try {
            new CountRequest(1).toObservable().blockingFirst();
            fail("parse failure expected");
        } catch (APIException e) {
            assertEquals(-2, e.code);
            assertTrue(e.getMessage().startsWith("#-2"));
        }
    }
}
