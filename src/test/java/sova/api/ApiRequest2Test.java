/*
 * Runs ApiRequest2 subclasses against a local server prepared with user 7 and token tok, where
 * each test sets a canned body for every path under /. CountRequest calls things.getCount with an
 * owner id and extended=true and parses response.count. The tests cover a synchronous call and its
 * form fields, and an error reaching a callback once the main looper is idled. They also cover a
 * captcha error answered through CaptchaActivity's static fields and then retried, and
 * toObservable with both a result and an unparseable body.
 */
package sova.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import sova.x.TestViews;

/**
 * Sends requests to a local server that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequest2Test {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(7, "tok");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    static class CountRequest extends ApiRequest2<Integer> {
        CountRequest(int ownerId) {
            super("things.getCount");
            // The boolean true is expected to arrive in the form as 1.
            param("owner_id", ownerId).param("extended", true);
        }

        @Override
        public Object parseResponse(JSONObject response) throws Exception {
            // Returns Object although the type argument is Integer; the callers read the value as
            // Integer.
            return response.getJSONObject("response").getInt("count");
        }
    }

    @Test
    public void sendsMethodParamsAndTokenAndParsesTheAnswer() {
        // Registered on "/", so the answer also serves /method/things.getCount, whose form is read
        // below.
        api.answer("/", "{\"response\":{\"count\":42}}");
        Integer count = new CountRequest(-5).execSync();
        assertEquals(Integer.valueOf(42), count);
        assertEquals("-5", api.lastForm("/method/things.getCount").get("owner_id"));
        assertEquals("1", api.lastForm("/method/things.getCount").get("extended"));
        assertEquals("tok", api.lastForm("/method/things.getCount").get("access_token"));
    }

    @Test
    public void errorAnswerReachesTheCallbackOnTheMainThread() throws Exception {
        api.answer("/", "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");
        final AtomicReference<ApiRequest2.ApiError> error = new AtomicReference<>();
        // exec does not return the result; the callback is expected to run on the main thread,
        // which only happens when the looper is idled below.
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
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each time; the
        // loop stops as soon as an error arrives.
        for (int i = 0; i < 100 && error.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(15, error.get().code);
        assertEquals("Access denied", error.get().message);
    }

    @Test
    public void captchaAnswerIsSentWithTheRepeatedCall() throws Exception {
        // Error code 14 with a captcha sid and image is expected to make the request wait on
        // CaptchaActivity's static result before it retries.
        api.answer("/", "{\"error\":{\"error_code\":14,\"error_msg\":\"Captcha needed\",\"captcha_sid\":\"77\",\"captcha_img\":\"http://127.0.0.1/c.png\"}}");
        // These static fields are shared with the request, so they are reset first to keep a
        // leftover result from an earlier test out of this call.
        sova.x.CaptchaActivity.finished = false;
        sova.x.CaptchaActivity.result = null;
        final AtomicReference<Object> outcome = new AtomicReference<>();
        // execSync blocks until the captcha is answered, so it runs on its own thread. Any
        // throwable is stored in outcome so that the assertion below reports it instead of losing
        // it on that thread.
        Thread t = new Thread(() -> {
            try {
                outcome.set(new CountRequest(3).execSync());
            } catch (Throwable e) {
                outcome.set(e);
            }
        });
        t.start();
        // Waits for the first call to reach the server, so the body is switched to a success only
        // after the captcha error has been served.
        api.awaitForms("/method/things.getCount", false);
        // The body is changed before finished is set. The repeated call, carrying sid 77 and key
        // k3y, therefore gets count 5.
        api.answer("/", "{\"response\":{\"count\":5}}");
        sova.x.CaptchaActivity.result = "k3y";
        sova.x.CaptchaActivity.finished = true;
        // Waits at most ten seconds; if the thread is still blocked, outcome stays null and the
        // assertion below fails.
        t.join(10000);
        assertEquals(Integer.valueOf(5), outcome.get());
        assertEquals("77", api.lastForm("/method/things.getCount").get("captcha_sid"));
        assertEquals("k3y", api.lastForm("/method/things.getCount").get("captcha_key"));
    }

    @Test
    public void observableDeliversResultAndApiException() {
        api.answer("/", "{\"response\":{\"count\":3}}");
        assertEquals(Integer.valueOf(3), new CountRequest(1).toObservable().blockingFirst());
        // A body that is not JSON is expected to surface from blockingFirst as an APIException
        // with code -2 and a message starting with #-2.
        api.answer("/", "not json");
        try {
            new CountRequest(1).toObservable().blockingFirst();
            fail("parse failure expected");
        } catch (APIException e) {
            assertEquals(-2, e.code);
            assertTrue(e.getMessage().startsWith("#-2"));
        }
    }
}
