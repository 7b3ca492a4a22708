/*
 * Exercises ApiExecutor against a LocalApiServer whose replies are taken in turn from a queue that
 * each test fills. Every request is built by method(), which takes a retry count, and parsed by
 * PARSER, which reads the integer under "response". The tests cover the form the executor sends,
 * two engine commands, retrying after an internal server error, repeating after "too many
 * requests" even with zero retries, failing at once on other errors, and resending with a captcha
 * answer. Assertions read back the paths and forms the server recorded, in order.
 */
package com.vk.im.api;

import com.vk.im.api.exceptions.VKApiExecutionException;
import com.vk.im.engine.internal.api_commands.messages.MarkAsReadCmd;
import com.vk.im.engine.internal.api_commands.users.UsersGetCommand;
import com.vk.im.engine.models.Online;
import com.vk.im.engine.models.users.User;
import com.vk.im.engine.models.users.UserSex;
import com.vk.im.engine.utils.collection.IntArrayList;

import android.util.SparseArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Queue;

import sova.api.LocalApiServer;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The messaging API executor against a local HTTP server: a method call is sent with its
 * parameters and credentials and parsed; server errors are retried or thrown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiExecutorTest {
    private LocalApiServer api;
    private Queue<String> answers;
    private ApiExecutor executor;

    @Before
    public void setUp() throws Exception {
        api = new LocalApiServer();
        // Replies added by the tests are queued here and served one per request, in the order
        // added.
        answers = api.inTurn("{\"response\":0}");
        executor = TestViews.imApi(api);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Every request targets messages.getById with message_ids 42. The value given to withBaseUrl
     * is what the test later expects as the "v" form field.
     */
    private static CachedRequest method(int retries) {
        return new CachedRequest.Builder()
                .withPath("messages.getById")
                .withObjectParam("message_ids", 42)
                .withBaseUrl("5.83")
                .setRetries(retries)
                .build();
    }

    /**
     * Any body without an integer "response", such as an error reply, makes the parser throw
     * VKApiIllegalResponseException wrapping the cause.
     */
    private static final ResponseParser<Integer> PARSER = body -> {
        try {
            return new JSONObject(body).getInt("response");
        } catch (Exception e) {
            throw new com.vk.im.api.exceptions.VKApiIllegalResponseException(e);
        }
    };

    @Test
    public void methodIsSentWithParamsAndParsed() throws Exception {
        // Queued after the setUp answer; the first request is expected to be answered with 7.
        answers.add("{\"response\":7}");

        int result = executor.executeRequest(method(3), PARSER);

        assertEquals(7, result);
        assertEquals("/method/messages.getById", api.paths().get(0));
        Map<String, String> sent = api.forms().get(0);
        assertEquals("42", sent.get("message_ids"));
        assertEquals("5.83", sent.get("v"));
        // lang, device_id and access_token are the values from the executor configured by
        // TestViews.imApi, expected on every call.
        assertEquals("ru", sent.get("lang"));
        assertEquals("device1", sent.get("device_id"));
        assertEquals("tok", sent.get("access_token"));
    }

    @Test
    public void markAsReadCommandCallsItsMethod() throws Exception {
        answers.add("{\"response\":1}");

        // The command's first two arguments are expected to be sent as peer_id and
        // start_message_id.
        new MarkAsReadCmd(2000000001, 77, false).execute(executor);

        assertEquals("/method/messages.markAsRead", api.paths().get(0));
        Map<String, String> sent = api.forms().get(0);
        assertEquals("2000000001", sent.get("peer_id"));
        assertEquals("77", sent.get("start_message_id"));
    }

    @Test
    public void usersGetCommandParsesUsers() throws Exception {
        answers.add("{\"response\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"first_name_acc\":\"Anna\",\"sex\":1,\"domain\":\"ann\",\"online\":1,\"online_mobile\":1,"
                + "\"last_seen\":{\"time\":1500000000}}]}");
        IntArrayList ids = new IntArrayList();
        ids.add(5);
        ids.add(7);

        // The ids are sent joined as "5,7". Only user 5 comes back, so the result must hold
        // exactly one entry, keyed by id.
        SparseArray<User> users = new UsersGetCommand(ids, "ru", true).execute(executor);

        assertEquals("/method/users.get", api.paths().get(0));
        assertEquals("5,7", api.forms().get(0).get("user_ids"));
        assertEquals(1, users.size());
        User ann = users.get(5);
        assertEquals("Ann", ann.getFirstNameNom());
        assertEquals("Anna", ann.getFirstNameAcc());
        assertEquals("ann", ann.getDomainByName());
        assertEquals(UserSex.FEMALE, ann.getSex());
        assertEquals(Online.MOBILE, ann.getOnline());
        // last_seen arrives in seconds and is kept in milliseconds: 1500000000 × 1000 =
        // 1500000000000.
        assertEquals(1500000000000L, ann.getLastSeen());
    }

    @Test
    public void serverErrorIsRetriedUntilSuccess() throws Exception {
        answers.add("{\"error\":{\"error_code\":10,\"error_msg\":\"Internal server error\"}}");
        answers.add("{\"response\":5}");

        // With 3 retries allowed, the internal server error is followed by a second request. That
        // second request returns 5, so the server saw exactly two paths.
        int result = executor.executeRequest(method(3), PARSER);

        assertEquals(5, result);
        assertEquals(2, api.paths().size());
    }

    @Test
    public void tooManyRequestsWaitsAndRepeats() throws Exception {
        answers.add("{\"error\":{\"error_code\":6,\"error_msg\":\"Too many requests per second\"}}");
        answers.add("{\"response\":1}");

        // The retry count is 0, yet a "too many requests" error still leads to one repeat, so it
        // is not counted as a retry here.
        assertEquals(1, (int) executor.executeRequest(method(0), PARSER));
        assertEquals(2, api.paths().size());
    }

    @Test
    public void otherErrorIsThrownAtOnce() throws Exception {
        answers.add("{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");

        try {
            // "Access denied" must surface as VKApiExecutionException carrying code 15 after a
            // single request, despite 3 retries allowed.
            executor.executeRequest(method(3), PARSER);
            fail();
        } catch (VKApiExecutionException e) {
            assertEquals(15, e.getCode());
            assertEquals(1, api.paths().size());
        }
    }

    @Test
    public void captchaIsRepeatedWithTheAnswer() throws Exception {
        // A fresh config whose token requester answers any captcha with "answer-for-" plus the
        // image, so the resent form can be checked.
        ApiConfig config = new ApiConfig(new ApiConfig.ApiConfigBuilder()
                .setContext(RuntimeEnvironment.getApplication())
                .setHttpApiHost(api.base())
                .setTokenRequester(new TokenRequester() {
                    @Override
                    public void requestToken(String captchaImg, PendingResult<String> result) {
                        result.setValue("answer-for-" + captchaImg);
                    }

                    @Override
                    public void requestCredentials(String url, PendingResult<AuthInfo> result) {
                        // Credentials are never requested in this flow; the pending result is
                        // released without a value.
                        result.release();
                    }
                }));
        executor = new ApiExecutor(config);
        answers.add("{\"error\":{\"error_code\":14,\"error_msg\":\"Captcha needed\",\"captcha_sid\":\"s1\",\"captcha_img\":\"img1\"}}");
        answers.add("{\"response\":3}");

        // The captcha error's sid and image lead to a second request carrying captcha_sid and the
        // requester's captcha_key, which is answered with 3.
        assertEquals(3, (int) executor.executeRequest(method(0), PARSER));
        Map<String, String> retried = api.forms().get(1);
        assertEquals("s1", retried.get("captcha_sid"));
        assertEquals("answer-for-img1", retried.get("captcha_key"));
    }
}
