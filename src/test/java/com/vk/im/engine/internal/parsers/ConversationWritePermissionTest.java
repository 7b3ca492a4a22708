package com.vk.im.engine.internal.parsers;

import android.app.Application;

import com.vk.im.engine.models.WritePermission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The chat's composer is replaced by "you were kicked" / "you left" when the conversation says so:
 * a chat the user may not write to because of its state gets those reasons, other denials keep theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversationWritePermissionTest {

    private static WritePermission parse(String chatState, int reason) throws Exception {
        JSONObject json = new JSONObject()
                .put("peer", new JSONObject().put("id", 2000000001).put("type", "chat").put("local_id", 1))
                .put("in_read", 0)
                .put("out_read", 0)
                .put("can_write", new JSONObject().put("allowed", false).put("reason", reason))
                .put("chat_settings", new JSONObject().put("title", "Team").put("owner_id", 7).put("state", chatState));
        return ConversationParser.Companion.parseConversation(json).writePermission;
    }

    @Test
    public void kickedAndLeftChatsSayWhy() throws Exception {
        assertEquals(WritePermission.DISABLED_SENDER_KICKED, parse("kicked", 917));
        assertEquals(WritePermission.DISABLED_SENDER_LEFT, parse("left", 917));
        assertEquals(WritePermission.DISABLED_RECEIVER_ACCESS_DENIED, parse("in", 917));
    }
}
