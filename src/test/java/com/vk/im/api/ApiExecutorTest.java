package com.vk.im.api;

import com.sun.net.httpserver.HttpServer;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The messaging API executor against a local HTTP server: a method call is sent with its
 * parameters and credentials and parsed; server errors are retried or thrown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiExecutorTest {
    private HttpServer server;
    private final LinkedList<String> answers = new LinkedList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private ApiExecutor executor;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String answer;
            synchronized (answers) {
                paths.add(exchange.getRequestURI().getPath());
                requests.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
                answer = answers.isEmpty() ? "{\"response\":0}" : answers.removeFirst();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String host = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        ApiConfig config = new ApiConfig(new ApiConfig.ApiConfigBuilder()
                .setContext(RuntimeEnvironment.getApplication())
                .setHttpApiHost(host)
                .setDeviceId("device1")
                .setLang("ru"));
        executor = new ApiExecutor(config);
        executor.getOkHttpExecutor().setCredentials("token1", "");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static CachedRequest method(int retries) {
        return new CachedRequest.Builder()
                .withPath("messages.getById")
                .withObjectParam("message_ids", 42)
                .withBaseUrl("5.83")
                .setRetries(retries)
                .build();
    }

    private static final ResponseParser<Integer> PARSER = body -> {
        try {
            return new JSONObject(body).getInt("response");
        } catch (Exception e) {
            throw new com.vk.im.api.exceptions.VKApiIllegalResponseException(e);
        }
    };

    @Test
    public void methodIsSentWithParamsAndParsed() throws Exception {
        answers.add("{\"response\":7}");

        int result = executor.executeRequest(method(3), PARSER);

        assertEquals(7, result);
        assertEquals("/method/messages.getById", paths.get(0));
        String sent = requests.get(0);
        assertTrue(sent, sent.contains("message_ids=42"));
        assertTrue(sent, sent.contains("v=5.83"));
        assertTrue(sent, sent.contains("lang=ru"));
        assertTrue(sent, sent.contains("device_id=device1"));
        assertTrue(sent, sent.contains("access_token=token1"));
    }

    @Test
    public void markAsReadCommandCallsItsMethod() throws Exception {
        answers.add("{\"response\":1}");

        new MarkAsReadCmd(2000000001, 77, false).execute(executor);

        assertEquals("/method/messages.markAsRead", paths.get(0));
        String sent = requests.get(0);
        assertTrue(sent, sent.contains("peer_id=2000000001"));
        assertTrue(sent, sent.contains("start_message_id=77"));
    }

    @Test
    public void usersGetCommandParsesUsers() throws Exception {
        answers.add("{\"response\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"first_name_acc\":\"Anna\",\"sex\":1,\"domain\":\"ann\",\"online\":1,\"online_mobile\":1,"
                + "\"last_seen\":{\"time\":1500000000}}]}");
        IntArrayList ids = new IntArrayList();
        ids.add(5);
        ids.add(7);

        SparseArray<User> users = new UsersGetCommand(ids, "ru", true).execute(executor);

        assertEquals("/method/users.get", paths.get(0));
        assertTrue(requests.get(0), requests.get(0).contains("user_ids=5,7"));
        assertEquals(1, users.size());
        User ann = users.get(5);
        assertEquals("Ann", ann.getFirstNameNom());
        assertEquals("Anna", ann.getFirstNameAcc());
        assertEquals("ann", ann.getDomainByName());
        assertEquals(UserSex.FEMALE, ann.getSex());
        assertEquals(Online.MOBILE, ann.getOnline());
        assertEquals(1500000000000L, ann.getLastSeen());
    }

    @Test
    public void serverErrorIsRetriedUntilSuccess() throws Exception {
        answers.add("{\"error\":{\"error_code\":10,\"error_msg\":\"Internal server error\"}}");
        answers.add("{\"response\":5}");

        int result = executor.executeRequest(method(3), PARSER);

        assertEquals(5, result);
        assertEquals(2, requests.size());
    }

    @Test
    public void tooManyRequestsWaitsAndRepeats() throws Exception {
        answers.add("{\"error\":{\"error_code\":6,\"error_msg\":\"Too many requests per second\"}}");
        answers.add("{\"response\":1}");

        assertEquals(1, (int) executor.executeRequest(method(0), PARSER));
        assertEquals(2, requests.size());
    }

    @Test
    public void otherErrorIsThrownAtOnce() throws Exception {
        answers.add("{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");

        try {
            executor.executeRequest(method(3), PARSER);
            fail();
        } catch (VKApiExecutionException e) {
            assertEquals(15, e.getCode());
            assertEquals(1, requests.size());
        }
    }

    @Test
    public void captchaIsRepeatedWithTheAnswer() throws Exception {
        ApiConfig config = new ApiConfig(new ApiConfig.ApiConfigBuilder()
                .setContext(RuntimeEnvironment.getApplication())
                .setHttpApiHost("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort())
                .setTokenRequester(new TokenRequester() {
                    @Override
                    public void requestToken(String captchaImg, PendingResult<String> result) {
                        result.setValue("answer-for-" + captchaImg);
                    }

                    @Override
                    public void requestCredentials(String url, PendingResult<AuthInfo> result) {
                        result.release();
                    }
                }));
        executor = new ApiExecutor(config);
        answers.add("{\"error\":{\"error_code\":14,\"error_msg\":\"Captcha needed\",\"captcha_sid\":\"s1\",\"captcha_img\":\"img1\"}}");
        answers.add("{\"response\":3}");

        assertEquals(3, (int) executor.executeRequest(method(0), PARSER));
        String retried = requests.get(1);
        assertTrue(retried, retried.contains("captcha_sid=s1"));
        assertTrue(retried, retried.contains("captcha_key=answer-for-img1"));
    }
}
