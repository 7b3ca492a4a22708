/*
 * Runs LoadFullCmd through an ImEngine backed by a LocalApiServer and checks what the chat
 * settings screen receives. setUp creates the server with a default empty-list answer and builds
 * an engine over it. The test then registers answers for the conversation and member methods and
 * asserts on the command's result. tearDown resets the engine's config before stopping the server,
 * the reverse of setUp's order.
 */
package com.vk.im.ui.components.chat_settings;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.models.dialogs.DialogMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import sova.api.LocalApiServer;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;

/**
 * The chat settings screen's load: the chat and its members come from the API through the engine,
 * and the list starts with the chat's owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadFullCmdTest {
    private static final int CHAT = 2000000001;

    private LocalApiServer api;
    private ImEngine engine;

    @Before
    public void setUp() throws Exception {
        api = new LocalApiServer().answer("/", "{\"response\":[]}");
        engine = TestViews.imEngine(api);
    }

    @After
    public void tearDown() {
        engine.changeConfig(null);
        api.stop();
    }

    @Test
    public void chatAndMembersLoadWithTheOwnerFirst() throws Exception {
        // The conversation answer names owner 5 and the title that the result's dialog is checked
        // against.
        api.answer("/method/messages.getConversationsById", "{\"response\":{\"items\":[{"
                + "\"peer\":{\"id\":" + CHAT + ",\"type\":\"chat\",\"local_id\":1},"
                + "\"in_read\":10,\"out_read\":9,\"last_message_id\":12,\"unread_count\":0,"
                + "\"can_write\":{\"allowed\":true},"
                + "\"chat_settings\":{\"title\":\"Team\",\"owner_id\":5,\"members_count\":2,\"active_ids\":[5,7]}"
                + "}],\"profiles\":[]}}");
        // The API lists the members as 7 then 5, and 5 is the admin and owner. The assertions
        // expect 5 first, so the result does not keep the API's order but puts the owner at the
        // head.
        api.answer("/method/messages.getConversationMembers", "{\"response\":{\"count\":2,"
                + "\"items\":[{\"member_id\":7,\"invited_by\":5},{\"member_id\":5,\"invited_by\":5,\"is_admin\":true}],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Anna\",\"last_name\":\"Lind\"},"
                + "{\"id\":7,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}]}}");

        // executeBlocking waits for the command and hands back its result untyped, hence the cast
        // to LoadFullCmd.Result.
        LoadFullCmd.Result result = (LoadFullCmd.Result) engine.executeBlocking(null, new LoadFullCmd(CHAT, false, "test"));

        assertEquals("Team", result.getDialog().getChatSettings().getTitle());
        List<DialogMember> members = result.getMembersList().getMembers();
        assertEquals(2, members.size());
        assertEquals(5, members.get(0).getMember().getId());
        assertEquals(7, members.get(1).getMember().getId());
    }
}
