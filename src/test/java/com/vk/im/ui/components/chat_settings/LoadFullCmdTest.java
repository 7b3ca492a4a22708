package com.vk.im.ui.components.chat_settings;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.util.AppContextHolder;
import com.vk.im.api.ApiConfig;
import com.vk.im.api.ApiExecutor;
import com.vk.im.engine.ImConfig;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.models.credentials.UserCredentials;
import com.vk.im.engine.models.dialogs.DialogMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;

/**
 * The chat settings screen's load: the chat and its members come from the API through the engine,
 * and the list starts with the chat's owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadFullCmdTest {
    private static final int CHAT = 2000000001;

    private final Map<String, String> answers = new HashMap<>();
    private final List<String> paths = new ArrayList<>();
    private HttpServer server;
    private ImEngine engine;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String answer;
            synchronized (answers) {
                paths.add(path);
                answer = answers.containsKey(path) ? answers.get(path) : "{\"response\":[]}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        String host = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        ApiExecutor executor = new ApiExecutor(new ApiConfig(new ApiConfig.ApiConfigBuilder()
                .setContext(app)
                .setHttpApiHost(host)
                .setDeviceId("device1")
                .setLang("en")));
        executor.getOkHttpExecutor().setCredentials("token1", "");
        ImConfig config = new ImConfig.ImConfigBuilder()
                .setContext(app)
                .setDeviceId("device1")
                .setTempDirectory(app.getCacheDir())
                .setEventTracker(VkTracker.instance)
                .setApiConfig(executor)
                .setInternalComponents((sticker, resources, onCacheMiss) -> Observable.empty())
                .setCredentials(new UserCredentials(1, "token1", ""))
                .build();
        engine = new ImEngine(config);
        engine.changeConfig(config);
    }

    @After
    public void tearDown() {
        engine.changeConfig(null);
        server.stop(0);
    }

    @Test
    public void chatAndMembersLoadWithTheOwnerFirst() throws Exception {
        answers.put("/method/messages.getConversationsById", "{\"response\":{\"items\":[{"
                + "\"peer\":{\"id\":" + CHAT + ",\"type\":\"chat\",\"local_id\":1},"
                + "\"in_read\":10,\"out_read\":9,\"last_message_id\":12,\"unread_count\":0,"
                + "\"can_write\":{\"allowed\":true},"
                + "\"chat_settings\":{\"title\":\"Team\",\"owner_id\":5,\"members_count\":2,\"active_ids\":[5,7]}"
                + "}],\"profiles\":[]}}");
        answers.put("/method/messages.getConversationMembers", "{\"response\":{\"count\":2,"
                + "\"items\":[{\"member_id\":7,\"invited_by\":5},{\"member_id\":5,\"invited_by\":5,\"is_admin\":true}],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Anna\",\"last_name\":\"Lind\"},"
                + "{\"id\":7,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}]}}");

        LoadFullCmd.Result result = (LoadFullCmd.Result) engine.executeBlocking(null, new LoadFullCmd(CHAT, false, "test"));

        assertEquals("Team", result.getDialog().getChatSettings().getTitle());
        List<DialogMember> members = result.getMembersList().getMembers();
        assertEquals(2, members.size());
        assertEquals(5, members.get(0).getMember().getId());
        assertEquals(7, members.get(1).getMember().getId());
    }
}
