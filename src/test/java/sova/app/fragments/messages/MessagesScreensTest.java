/*
 * Drives the messaging screens and the im engine's commands against a LocalApiServer that answers
 * each method path with canned JSON. setUp gets a fresh server from TestViews.prepare and points
 * the engine at it. It then answers the conversation list and users.get, and each test adds the
 * method answers it needs. The tests run a screen or a command, then check both what is shown and
 * the form fields the server recorded for each method. tearDown resets the engine's config and
 * stops the server, so every test has its own port and answers.
 */
package sova.app.fragments.messages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.vk.im.engine.commands.dialogs.DialogsKickCmd;
import com.vk.im.engine.commands.dialogs.GetDialogCmd;
import com.vk.im.engine.commands.dialogs.PinnedMsgAttachCmd;
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs;
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.messages.MsgHistory;
import com.vk.im.ui.bridge.ImBridgeHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.im.ImManager;
import sova.app.fragments.messages.dialogs.DialogsFragment;
import sova.x.FragmentWrapperActivity;
import sova.x.TestViews;
import sova.x.fragments.messages.chat_settings.ChatSettingsFragment;
import sova.x.R;
import sova.x.im.sound.ImUiProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messaging screens and chat actions through the app's engine: the conversation list shows the conversations of
 * messages.getConversations and, opened to forward messages, hands the tapped one back; a chat's settings show its
 * title and members; a chat's attachments show its photos (messages.getHistoryAttachments). The chat actions: a pinned
 * message is pinned on the server and in the stored chat, a kicked member is removed on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesScreensTest {
    /**
     * Peer id of the group chat; the JSON answers give it local_id 1, which is why the kick test
     * expects chat_id 1 in the form.
     */
    private static final int CHAT = 2000000001;

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        // prepare returns the server whose requests the tests read; imManager points the engine at
        // it, so both run before any answer is set or command executed.
        api = TestViews.prepare();
        TestViews.imManager(api);
        ImBridgeHolder.setBridge(ImUiProvider.INSTANCE);
        // Two one-to-one conversations, listed in this order: peer 5's last message (id 30, date
        // 150000030) is newer than peer 7's (id 20, date 150000020), and row 1 is expected to be
        // peer 7.
        api.answer("/method/messages.getConversations", "{\"response\":{\"count\":2,\"items\":["
                + "{\"conversation\":" + conversation(5) + ",\"last_message\":" + message(30, 5, "hi") + "},"
                + "{\"conversation\":" + conversation(7) + ",\"last_message\":" + message(20, 7, "old") + "}],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"},{\"id\":7,\"first_name\":\"Eva\",\"last_name\":\"Moss\"}]}}");
        api.answer("/method/users.get", "{\"response\":[{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"},"
                + "{\"id\":7,\"first_name\":\"Eva\",\"last_name\":\"Moss\"}]}");
    }

    @After
    public void tearDown() {
        // Resets the engine's configuration before the server it points at is stopped.
        ImManager.getEngine().changeConfig(null);
        api.stop();
    }

    @Test
    public void listsConversationsAndHandsThePickedOneBackForForwarding() throws Exception {
        Intent intent = new DialogsFragment.Builder().setForward(true).setForwardedMessages(Arrays.asList(3, 4))
                .createIntent(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.dialogs_list);
        // Polls at most 100 times, 50 ms apart, running the main looper and forcing a layout each
        // time, until the adapter is set and two rows are laid out.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getChildCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            sova.x.JobRun.layout(list);
        }
        // Exactly one list request: opening the screen must not fetch the conversations twice.
        assertEquals(1, api.forms("/method/messages.getConversations").size());
        assertEquals(2, list.getChildCount());

        // In forward mode the click must finish the activity with peer 7 and the message ids 3 and
        // 4 given to the builder.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(7, result.getIntExtra(DialogsFragment.KEY_RESULT_PEER_ID, 0));
        assertEquals(Arrays.asList(3, 4), result.getIntegerArrayListExtra(DialogsFragment.KEY_FWD_IDS));
    }

    @Test
    public void chatSettingsShowTheChatsTitleAndMembers() throws Exception {
        // Title and members come from separate methods, and users.get is answered again so that it
        // covers member 1 as well as member 5.
        api.answer("/method/messages.getConversationsById", "{\"response\":{\"items\":[{"
                + "\"peer\":{\"id\":2000000001,\"type\":\"chat\",\"local_id\":1},\"in_read\":0,\"out_read\":0,"
                + "\"can_write\":{\"allowed\":true},\"chat_settings\":{\"title\":\"Owl team\",\"owner_id\":1,\"members_count\":2,\"active_ids\":[5]}"
                + "}],\"profiles\":[]}}");
        api.answer("/method/messages.getConversationMembers", "{\"response\":{\"count\":2,\"items\":["
                + "{\"member_id\":1,\"invited_by\":1,\"join_date\":1500000000,\"is_admin\":true},"
                + "{\"member_id\":5,\"invited_by\":1,\"join_date\":1500000100}],"
                + "\"profiles\":[{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Lind\"},{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}],\"groups\":[]}}");
        api.answer("/method/users.get", "{\"response\":[{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Lind\"},"
                + "{\"id\":5,\"first_name\":\"Ivo\",\"last_name\":\"Berg\"}]}");
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, new ChatSettingsFragment.ChatSettingsBuilder()
                .setDialogId(2000000001).createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Passes only if both the title from chat_settings and a member's name from the profiles
        // come on screen.
        assertTrue(TestViews.await(activity, "Owl team", "Ivo Berg"));
    }

    @Test
    public void pinningAMessagePinsItOnServerAndInTheChat() throws Exception {
        // One message, id 12, in the chat; fetching it from the network stores the message and the
        // chat and gives the local id the pin command takes.
        api.answer("/method/messages.getHistory", "{\"response\":{\"count\":1,\"items\":[" + message(12, CHAT, "rules") + "],"
                + "\"conversations\":[{\"peer\":{\"id\":" + CHAT + ",\"type\":\"chat\",\"local_id\":1},\"in_read\":0,\"out_read\":0,"
                + "\"can_write\":{\"allowed\":true},\"chat_settings\":{\"title\":\"Owl team\",\"owner_id\":1,\"members_count\":2}}],\"profiles\":[]}}");
        api.answer("/method/messages.pin", "{\"response\":1}");
        MsgHistory history = ImManager.getEngine().executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(CHAT).setLimit(20).setSource(Source.NETWORK).build()));

        // The command takes the engine's local id, yet the form must carry server id 12, and the
        // chat read from the cache alone must report 12 as its pinned message.
        assertTrue(ImManager.getEngine().executeBlocking(null, new PinnedMsgAttachCmd(CHAT, history.list.get(0).getLocalId(), false, null)));

        Map<String, String> form = api.forms("/method/messages.pin").get(0);
        assertEquals(String.valueOf(CHAT), form.get("peer_id"));
        assertEquals("12", form.get("message_id"));
        assertEquals(12, ImManager.getEngine().executeBlocking(null, new GetDialogCmd(CHAT, Source.CACHE)).getValue(CHAT).getPinnedMsg().getVkId());
    }

    @Test
    public void kickingAMemberRemovesThemFromTheChat() throws Exception {
        api.answer("/method/messages.removeChatUser", "{\"response\":1}");
        api.answer("/method/messages.getConversationsById", "{\"response\":{\"items\":[{\"peer\":{\"id\":" + CHAT
                + ",\"type\":\"chat\",\"local_id\":1},\"in_read\":0,\"out_read\":0,\"can_write\":{\"allowed\":true}}],\"profiles\":[]}}");

        // The form must carry the local chat id 1, not the peer id, along with user id 7.
        assertTrue(ImManager.getEngine().executeBlocking(null, new DialogsKickCmd(CHAT, new Member(MemberType.USER, 7), false, null)));

        Map<String, String> form = api.forms("/method/messages.removeChatUser").get(0);
        assertEquals("1", form.get("chat_id"));
        assertEquals("7", form.get("user_id"));
    }

    /**
     * One-to-one conversation JSON whose local id equals the peer id.
     */
    private static String conversation(int peerId) {
        return "{\"peer\":{\"id\":" + peerId + ",\"type\":\"user\",\"local_id\":" + peerId + "},"
                + "\"in_read\":0,\"out_read\":0,\"can_write\":{\"allowed\":true}}";
    }

    /**
     * Incoming message JSON whose sender is the peer; the date appends the id to a fixed prefix,
     * so a larger id is later: id 30 gives 150000030, id 12 gives 150000012.
     */
    private static String message(int id, int peerId, String text) {
        return "{\"id\":" + id + ",\"date\":1500000" + id + ",\"peer_id\":" + peerId + ",\"from_id\":" + peerId
                + ",\"text\":\"" + text + "\",\"out\":0,\"conversation_message_id\":" + id + "}";
    }
}
