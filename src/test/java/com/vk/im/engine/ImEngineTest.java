/*
 * Runs the messaging engine end to end inside Robolectric against a local HTTP server, checking
 * both the requests it sends and what it keeps in storage afterwards. Each test queues JSON bodies
 * in the order the engine is expected to ask for them, runs commands through executeBlocking, then
 * checks the recorded paths and form fields by request index. Many tests then read with
 * Source.CACHE and assert that the request count did not grow, which shows the answer was written
 * to storage and not just returned. Background work such as sending, long polling and event
 * posting is awaited through TestObserver or the awaitTrue polling helper.
 */
package com.vk.im.engine;

import android.util.SparseArray;

import com.vk.core.network.ServerTimeDiff;
import com.vk.im.engine.commands.dialogs.DialogGetMembersCmd;
import com.vk.im.engine.commands.dialogs.DialogFlagCmd;
import com.vk.im.engine.commands.dialogs.DialogsCounterGetCmd;
import com.vk.im.engine.commands.dialogs.GetDeleteForAllFlagCmd;
import com.vk.im.engine.commands.dialogs.DialogsHistoryGetCmd;
import com.vk.im.engine.commands.dialogs.DialogsLoadParams;
import com.vk.im.engine.commands.dialogs.GetDialogCmd;
import com.vk.im.engine.commands.dialogs.HideBarCmd;
import com.vk.im.engine.commands.dialogs.InvokeCallbackCmd;
import com.vk.im.engine.commands.etc.UpdatePollCmd;
import com.vk.im.engine.commands.messages.GetMessagesCmd;
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs;
import com.vk.im.engine.commands.messages.MsgSearchExtCmd;
import com.vk.im.engine.commands.messages.MsgSearchLoadHintsCmd;
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd;
import com.vk.im.engine.commands.messages.MsgsMarkCmd;
import com.vk.im.engine.commands.members.MembersGetByDialogIdCmd;
import com.vk.im.engine.commands.dialogs.DialogNotificationsCmd;
import com.vk.im.engine.commands.dialogs.DialogsInviteCmd;
import com.vk.im.engine.commands.dialogs.DialogsLeaveCmd;
import com.vk.im.engine.commands.dialogs.SetPinnedCmd;
import com.vk.im.engine.commands.messages.MsgHistoryClearCmd;
import com.vk.im.engine.commands.messages.MsgMarkAsReadViaBgCmd;
import com.vk.im.engine.commands.messages.MsgReplyCmd;
import com.vk.im.engine.commands.messages.MsgResendCmd;
import com.vk.im.engine.commands.messages.MsgSendViaBgCmd;
import com.vk.im.engine.commands.messages.SetUserActivityCmd;
import com.vk.im.engine.internal.causation.CausationHolder;
import com.vk.im.engine.internal.causation.CausationUtils;
import com.vk.im.engine.internal.causation.CycleDetector;
import com.vk.im.engine.internal.storage.dialogmodel.DialogEntry;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.MsgSyncState;
import com.vk.im.engine.event.MemberAddedEvent;
import com.vk.im.engine.event.MemberRemovedEvent;
import com.vk.im.engine.event.MsgSyncStateEvent;
import com.vk.im.engine.event.OnDialogsDeleteForAllFlagUpdateEvent;
import com.vk.im.engine.event.OnMsgAddEvent;
import com.vk.im.engine.models.EntityIntMap;
import com.vk.im.engine.models.EntityValue;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.PeerType;
import com.vk.im.engine.models.SearchMode;
import com.vk.im.engine.models.SyncState;
import com.vk.im.engine.models.Image;
import com.vk.im.engine.models.attaches.AttachImage;
import com.vk.im.engine.models.attaches.AttachPoll;
import com.vk.im.engine.models.attaches.AttachSyncState;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.dialogs.DialogMembersList;
import com.vk.im.engine.models.dialogs.DialogsHistory;
import com.vk.im.engine.models.messages.MsgFromUser;
import com.vk.im.engine.models.messages.MsgHistory;
import com.vk.im.engine.models.polls.Poll;
import com.vk.im.engine.utils.collection.IntArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import io.reactivex.observers.TestObserver;

import sova.api.LocalApiServer;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine started from its config against a local HTTP server: commands run on its
 * environment, and what the API returns is stored in SQLite and read back from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImEngineTest {
    /**
     * Peer id of the group chat used across tests; the JSON gives it local_id 1, and the
     * assertions expect 1 back as the stored peer id and as the chat_id form field.
     */
    private static final int CHAT = 2000000001;
    /**
     * Canned conversation lookup reply; in_read 10, unread_count 2, members_count 3, the two
     * active ids and the title are the exact values the storage assertions check, and the long
     * poll test expects the unread count of 2 to become 3.
     */
    private static final String CONVERSATION = "{\"response\":{\"items\":[{"
            + "\"peer\":{\"id\":" + CHAT + ",\"type\":\"chat\",\"local_id\":1},"
            + "\"in_read\":10,\"out_read\":9,\"last_message_id\":12,\"unread_count\":2,"
            + "\"can_write\":{\"allowed\":true},"
            + "\"chat_settings\":{\"title\":\"Team\",\"owner_id\":5,\"members_count\":3,\"active_ids\":[5,7]}"
            + "}],\"profiles\":[]}}";

    /**
     * paths() and forms() list the requests this server received in arrival order, which is what
     * index-based checks such as paths().get(1) depend on.
     */
    private LocalApiServer api;
    /**
     * Reply bodies are appended in the order the engine will make its requests, so one missing or
     * misplaced reply shifts every later one onto the wrong request.
     */
    private Queue<String> answers;
    private ImEngine engine;

    /**
     * Each test gets a new server, reply queue and engine, so recorded requests start at index 0
     * for every test.
     */
    @Before
    public void setUp() throws Exception {
        api = new LocalApiServer();
        answers = api.inTurn("{\"response\":0}");
        // The engine is built from this server, so all its API calls land on it and get the queued
        // replies.
        engine = TestViews.imEngine(api);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the engine's config first and only then stops the server.
        engine.changeConfig(null);
        api.stop();
    }

    /**
     * Loads from the network, then proves the same values come back from storage alone.
     */
    @Test
    public void dialogFromApiIsStoredAndReadBackFromStorage() throws Exception {
        answers.add(CONVERSATION);

        // The NETWORK load must send one getConversationsById with peer_ids set to the full chat
        // id and return the parsed title.
        EntityIntMap<Dialog> loaded = engine.executeBlocking(null,
                new GetDialogCmd(new DialogsLoadParams(CHAT, Source.NETWORK, false, null)));
        assertEquals("/method/messages.getConversationsById", api.paths().get(0));
        assertEquals(String.valueOf(CHAT), api.forms().get(0).get("peer_ids"));
        assertEquals("Team", loaded.getValue(CHAT).getChatSettings().getTitle());

        EntityIntMap<Dialog> cached = engine.executeBlocking(null, new GetDialogCmd(CHAT, Source.CACHE));
        // The request count staying at 1 proves the cached read below was served from what the
        // first command stored.
        assertEquals(1, api.paths().size());
        Dialog dialog = cached.getValue(CHAT);
        assertEquals(PeerType.CHAT, dialog.getPeerType());
        // The stored peer id is the local_id 1 from the JSON, not the full chat id.
        assertEquals(1, dialog.getPeerId());
        assertEquals(10, dialog.getReadTillInMsgVkId());
        assertEquals(2, dialog.getCountUnread());
        assertEquals("Team", dialog.getChatSettings().getTitle());
        assertEquals(3, dialog.getChatSettings().getMembersCount());
        // active_ids [5,7] gives two active members, separate from members_count 3.
        assertEquals(2, dialog.getChatSettings().getMembersActive().size());
        assertFalse(cached.hasMissed());
    }

    @Test
    public void actualLoadFetchesOnlyWhatStorageLacks() throws Exception {
        // A CACHE read of an empty store reports the id as missed and sends nothing.
        EntityIntMap<Dialog> empty = engine.executeBlocking(null, new GetDialogCmd(CHAT, Source.CACHE));
        assertTrue(empty.isMissed(CHAT));
        assertTrue(api.paths().isEmpty());

        answers.add(CONVERSATION);
        // The first ACTUAL load fetches because storage lacks the dialog; the second finds it
        // stored, so one queued reply and one request are enough.
        engine.executeBlocking(null, new GetDialogCmd(CHAT, Source.ACTUAL));
        engine.executeBlocking(null, new GetDialogCmd(CHAT, Source.ACTUAL));
        assertEquals(1, api.paths().size());
    }

    /**
     * Builds one conversation object with zero read marks; it ends in a closing brace, which
     * conversationWithBar relies on when it cuts it off.
     */
    private static String conversation(int peerId, String type, int localId) {
        return "{\"peer\":{\"id\":" + peerId + ",\"type\":\"" + type + "\",\"local_id\":" + localId + "},"
                + "\"in_read\":0,\"out_read\":0,\"can_write\":{\"allowed\":true}}";
    }

    /**
     * Builds one incoming message whose date is the digits 1500000 followed by the id, so id 30
     * gives 150000030; a higher id always also has a later date, so ordering by either agrees.
     */
    private static String message(int id, int peerId, int fromId, String text) {
        return "{\"id\":" + id + ",\"date\":1500000" + id + ",\"peer_id\":" + peerId + ",\"from_id\":" + fromId
                + ",\"text\":\"" + text + "\",\"out\":0,\"conversation_message_id\":" + id + "}";
    }

    @Test
    public void dialogsListFromApiIsStoredNewestFirst() throws Exception {
        // Dialog 5 has last message 30 and dialog 7 has message 20; the newer last message is why
        // dialog 5 is expected first.
        answers.add("{\"response\":{\"count\":2,\"unread_count\":1,\"items\":["
                + "{\"conversation\":" + conversation(5, "user", 5) + ",\"last_message\":" + message(30, 5, 5, "hi") + "},"
                + "{\"conversation\":" + conversation(7, "user", 7) + ",\"last_message\":" + message(20, 7, 7, "old") + "}"
                + "],\"profiles\":[]}}");

        DialogsHistory loaded = engine.executeBlocking(null, new DialogsHistoryGetCmd(new DialogsHistoryGetCmd.Builder()
                .setSince(Peer.empty()).setLimit(20).setSource(Source.NETWORK)));
        assertEquals("/method/messages.getConversations", api.paths().get(0));
        assertEquals(2, loaded.list.size());
        assertEquals(5, loaded.list.get(0).getDialogId());
        assertEquals(7, loaded.list.get(1).getDialogId());
        assertEquals("hi", ((MsgFromUser) loaded.latestMsg.get(5)).getText());

        // With limit 1 the cache returns dialog 5 alone, and hasHistoryBefore is true because
        // dialog 7 is still stored behind it.
        DialogsHistory cached = engine.executeBlocking(null, new DialogsHistoryGetCmd(new DialogsHistoryGetCmd.Builder()
                .setSince(Peer.empty()).setLimit(1).setSource(Source.CACHE)));
        assertEquals(1, api.paths().size());
        assertEquals(1, cached.list.size());
        assertEquals(5, cached.list.get(0).getDialogId());
        assertTrue(cached.hasHistoryBefore);
        // The unread total is the response's unread_count of 1, stored and read back with no
        // request.
        assertEquals(Integer.valueOf(1), engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)).getValue());
    }

    @Test
    public void messageHistoryFromApiIsStoredAndReadBackInOrder() throws Exception {
        // The server lists the messages newest first: 12, 11, 10.
        answers.add("{\"response\":{\"count\":3,\"items\":["
                + message(12, 5, 5, "third") + "," + message(11, 5, 1, "second") + "," + message(10, 5, 5, "first")
                + "],\"conversations\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");

        MsgHistory loaded = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.NETWORK).build()));
        assertEquals("/method/messages.getHistory", api.paths().get(0));
        assertEquals("5", api.forms().get(0).get("peer_id"));
        assertEquals(3, loaded.list.size());

        // Stored history reads back oldest first: index 0 is message 10, index 2 is message 12,
        // and the middle one keeps from_id 1.
        MsgHistory cached = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.CACHE).build()));
        assertEquals(1, api.paths().size());
        assertEquals(3, cached.list.size());
        assertEquals("first", ((MsgFromUser) cached.list.get(0)).getText());
        assertEquals("third", ((MsgFromUser) cached.list.get(2)).getText());
        assertEquals(1, cached.list.get(1).getFrom().getId());
    }

    @Test
    public void deletedMessageIsDeletedOnServerAndInStorage() throws Exception {
        // Two messages are stored first so the deletion can be seen to remove one and keep the
        // other.
        answers.add("{\"response\":{\"count\":2,\"items\":[" + message(12, 5, 5, "second") + "," + message(11, 5, 1, "first")
                + "],\"conversations\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");
        MsgHistory loaded = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.NETWORK).build()));
        answers.add("{\"response\":{\"12\":1}}");

        // History is oldest first, so index 1 is message 12; the first flag selects deletion, and
        // the request must carry server id 12 although the command is given the local id.
        assertTrue(engine.executeBlocking(null, new MsgsMarkCmd(5, IntArrayList.of(loaded.list.get(1).getLocalId()),
                true, false, false, false, null)));

        assertEquals("/method/messages.delete", api.paths().get(1));
        assertEquals("12", api.forms().get(1).get("message_ids"));
        assertEquals("0", api.forms().get(1).get("delete_for_all"));
        MsgHistory cached = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.CACHE).build()));
        // Only message 11 is left in storage after the delete.
        assertEquals(1, cached.list.size());
        assertEquals(11, cached.list.get(0).getVkId());
    }

    @Test
    public void messageMarkedImportantOnServerAndInStorage() throws Exception {
        answers.add("{\"response\":{\"count\":1,\"items\":[" + message(12, 5, 5, "keep") + "],\"conversations\":["
                + conversation(5, "user", 5) + "],\"profiles\":[]}}");
        MsgHistory loaded = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.NETWORK).build()));
        // The mark command and GetMessagesCmd both address the message by local id, while the
        // request carries server id 12.
        int localId = loaded.list.get(0).getLocalId();
        answers.add("{\"response\":[12]}");

        // With the third flag set instead, the test expects markAsImportant with important 1 and
        // the flag stored on the message.
        assertTrue(engine.executeBlocking(null, new MsgsMarkCmd(5, IntArrayList.of(localId), false, false, true, false, null)));

        assertEquals("/method/messages.markAsImportant", api.paths().get(1));
        assertEquals("12", api.forms().get(1).get("message_ids"));
        assertEquals("1", api.forms().get(1).get("important"));
        assertTrue(engine.executeBlocking(null, new GetMessagesCmd(IntArrayList.of(localId))).getValue(localId).isImportant());
    }

    @Test
    public void conversationBarIsHiddenOnServerAndInStorage() throws Exception {
        // The dialog must first be stored with a banner so that hiding can be seen to clear it.
        answers.add(conversationWithBar());
        assertTrue(engine.executeBlocking(null, new GetDialogCmd(5, Source.NETWORK)).getValue(5).getBanner() != null);
        answers.add("{\"response\":1}");

        assertTrue(engine.executeBlocking(null, new HideBarCmd(5, false, null)));

        assertEquals("/method/messages.conversationBarHide", api.paths().get(1));
        // The banner is gone from storage although no reload reply was queued.
        assertEquals(null, engine.executeBlocking(null, new GetDialogCmd(5, Source.CACHE)).getValue(5).getBanner());
    }

    @Test
    public void conversationBarCallbackIsSentAndTheDialogReloaded() throws Exception {
        answers.add(conversationWithBar());
        engine.executeBlocking(null, new GetDialogCmd(5, Source.NETWORK));
        // One reply for the callback, then a plain conversation without a bar for the reload that
        // follows it.
        answers.add("{\"response\":1}");
        answers.add("{\"response\":{\"items\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");

        assertTrue(engine.executeBlocking(null, new InvokeCallbackCmd(5, "block", false, null)));

        assertEquals("/method/messages.conversationBarCallback", api.paths().get(1));
        assertEquals("block", api.forms().get(1).get("callback_data"));
        // The reload is the third request, and since its reply has no conversation_bar the stored
        // banner becomes null.
        assertEquals("/method/messages.getConversationsById", api.paths().get(2));
        assertEquals(null, engine.executeBlocking(null, new GetDialogCmd(5, Source.CACHE)).getValue(5).getBanner());
    }

    /**
     * Drops the final closing brace of conversation(5, ...) so a conversation_bar field can be
     * appended before the object is closed again, then wraps it as a getConversationsById
     * response.
     */
    private static String conversationWithBar() {
        String conversation = conversation(5, "user", 5);
        return "{\"response\":{\"items\":[" + conversation.substring(0, conversation.length() - 1)
                + ",\"conversation_bar\":{\"name\":\"spam\",\"text\":\"Block?\",\"buttons\":[]}}],\"profiles\":[]}}";
    }

    @Test
    public void typingMembersAreGivenForTheirDialog() throws Exception {
        engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)); // the environment is up
        // Typing members are keyed by dialog id; CHAT alone gets member 7.
        SparseArray<List<Member>> typing = new SparseArray<>();
        typing.put(CHAT, Collections.singletonList(new Member(MemberType.USER, 7)));
        engine.getEnvironment().getTypingManager().startTyping(typing);

        // Read from the typing manager fed just above; no reply is queued for this command.
        List<? extends Member> members = engine.executeBlocking(null, new MembersGetByDialogIdCmd(CHAT));

        assertEquals(1, members.size());
        assertEquals(7, members.get(0).getId());
        // A dialog with no one typing gives an empty list.
        assertTrue(engine.executeBlocking(null, new MembersGetByDialogIdCmd(5)).isEmpty());
    }

    @Test
    public void deleteForAllChoiceIsStoredAndPosted() throws Exception {
        // The flag reads false before any choice is stored.
        assertFalse(engine.executeBlocking(null, new GetDeleteForAllFlagCmd()));
        // Subscribing before the command runs keeps the single event from being missed; take(1)
        // completes the observer after it.
        TestObserver<OnDialogsDeleteForAllFlagUpdateEvent> posted =
                engine.observeEvents().ofType(OnDialogsDeleteForAllFlagUpdateEvent.class).take(1).test();

        engine.executeBlocking(null, new DialogFlagCmd(true, "header"));

        assertTrue(posted.await(5, TimeUnit.SECONDS));
        // The event carries the new value, and the same value is then read back through the getter
        // command.
        assertTrue(posted.values().get(0).isFlag());
        assertTrue(engine.executeBlocking(null, new GetDeleteForAllFlagCmd()));
    }

    @Test
    public void chatMembersFromApiAreStoredForThePhase() throws Exception {
        // Two members, one with is_admin true and one with a negative member id and can_kick.
        answers.add("{\"response\":{\"count\":2,\"items\":["
                + "{\"member_id\":5,\"invited_by\":5,\"join_date\":1500000000,\"is_admin\":true},"
                + "{\"member_id\":-7,\"invited_by\":5,\"join_date\":1500000100,\"can_kick\":true}"
                + "],\"profiles\":[],\"groups\":[]}}");

        EntityValue<DialogMembersList> loaded = engine.executeBlocking(null, new DialogGetMembersCmd(CHAT, Source.NETWORK, false, null));
        assertEquals("/method/messages.getConversationMembers", api.paths().get(0));
        assertEquals(2, loaded.getValue().getSize());

        // ACTUAL after the NETWORK load finds the list stored, so there is no second request and
        // nothing is missed.
        EntityValue<DialogMembersList> cached = engine.executeBlocking(null, new DialogGetMembersCmd(CHAT, Source.ACTUAL, false, null));
        assertEquals(1, api.paths().size());
        assertFalse(cached.isMissed());
        assertEquals(2, cached.getValue().getSize());
        // Storage order of the two members is not fixed, so the admin flag is checked on both.
        assertTrue(cached.getValue().getMembers().get(0).isAdmin() || cached.getValue().getMembers().get(1).isAdmin());
    }

    @Test
    public void storedConversationsAreFoundByNameOffline() throws Exception {
        // The hints reply pairs conversation 5 with a profile named Anna, the name the offline
        // search later matches.
        answers.add("{\"response\":{\"count\":1,\"items\":[" + conversation(5, "user", 5) + "],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Anna\",\"last_name\":\"Lind\"}]}}");
        engine.executeBlocking(null, new MsgSearchLoadHintsCmd());
        assertEquals("/method/messages.searchConversations", api.paths().get(0));

        // A CACHE search in PEERS mode uses stored hints alone: "ann" finds dialog 5 without a
        // request, while "bob" below finds nothing.
        MsgSearchExtCmd.Result found = engine.executeBlocking(null,
                new MsgSearchExtCmd("ann", Source.CACHE, SearchMode.PEERS, 20, 0, null, null, false));
        assertEquals(1, api.paths().size());
        assertEquals(1, found.getPeers().size());
        assertEquals(5, found.getPeers().get(0).getDialogId());

        MsgSearchExtCmd.Result none = engine.executeBlocking(null,
                new MsgSearchExtCmd("bob", Source.CACHE, SearchMode.PEERS, 20, 0, null, null, false));
        assertTrue(none.getPeers().isEmpty());
    }

    @Test
    public void messageFromLongPollIsStoredAndPosted() throws Exception {
        // The chat must be stored first so that the incoming message can raise its unread count.
        answers.add(CONVERSATION);
        engine.executeBlocking(null, new GetDialogCmd(new DialogsLoadParams(CHAT, Source.NETWORK, false, null)));
        String lp = api.base() + "/lp";
        // Replies in request order: long poll server info pointing at this server's /lp path, a
        // time reply, one poll result, and the getById reply with message 13.
        answers.add("{\"response\":{\"server\":{\"server\":\"" + lp + "\",\"key\":\"k1\",\"ts\":100,\"pts\":50},"
                + "\"unread_dialogs\":1}}");
        answers.add("{\"response\":1500000100}");
        answers.add("{\"ts\":101,\"updates\":[[4,13,1," + CHAT + ",1500000013,\"hello\",{\"from\":\"7\"}]]}");
        answers.add("{\"response\":{\"count\":1,\"items\":[" + message(13, CHAT, 7, "hello") + "]}}");
        TestObserver<OnMsgAddEvent> added = engine.observeEvents().ofType(OnMsgAddEvent.class).take(1).test();
        ServerTimeDiff.INSTANCE.setSynced(true); // the time is asked for once, before the first poll

        engine.startLongPollAsync();

        // Polling runs in the background, so the test waits up to 20 seconds for the message-added
        // event.
        assertTrue(added.await(20, TimeUnit.SECONDS));
        OnMsgAddEvent event = added.values().get(0);
        assertEquals(CHAT, event.getDialogId());
        assertEquals("hello", ((MsgFromUser) event.getMsgList().get(0)).getText());
        // The poll is the fourth request and the full message fetch the fifth.
        assertEquals("/lp", api.paths().get(3));
        assertEquals("/method/messages.getById", api.paths().get(4));
        MsgHistory cached = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(CHAT).setLimit(20).setSource(Source.CACHE).build()));
        assertEquals(1, cached.list.size());
        assertEquals(13, cached.list.get(0).getVkId());
        assertEquals(7, cached.list.get(0).getFrom().getId());
        // The unread count rises from the stored 2 to 3 with the new incoming message.
        assertEquals(3, engine.executeBlocking(null, new GetDialogCmd(CHAT, Source.CACHE)).getValue(CHAT).getCountUnread());
    }

    @Test
    public void longPollStopsWhenIdleAndReportsDisconnected() throws Exception {
        engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)); // the environment is up
        answers.add("{\"response\":{\"server\":{\"server\":\"" + api.base() + "/lp\",\"key\":\"k1\",\"ts\":100,\"pts\":50},\"unread_dialogs\":0}}");
        answers.add("{\"response\":1500000100}");
        // Each poll is held for a second and returns no updates, so the loop is mid-wait when
        // asked to stop.
        api.answer("/lp", form -> {
            try {
                Thread.sleep(1000); // a long poll waits for updates
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "{\"ts\":101,\"updates\":[]}";
        });
        ServerTimeDiff.INSTANCE.setSynced(true);
        engine.startLongPollAsync();
        // Waits until at least one poll has reached the server, so the stop below applies to a
        // running loop.
        assertFalse(api.awaitForms("/lp", false).isEmpty());

        engine.stopLongPollWhenIdle();

        // Checks up to 100 times every 50 ms, about 5 seconds, for the loop to end.
        for (int i = 0; i < 100 && engine.isLongPollRunning(); i++) Thread.sleep(50);
        assertFalse(engine.isLongPollRunning());
        // Once stopped, the sync state is DISCONNECTED.
        assertEquals(SyncState.DISCONNECTED, engine.getSyncState());
    }

    @Test
    public void pollUpdateReplacesThePollOfStoredMessages() throws Exception {
        engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)); // the environment is up
        // Message with local id 40 holding poll 77 at 0 votes is put straight into storage, with
        // no server involved.
        MsgFromUser msg = new MsgFromUser();
        msg.setLocalId(40);
        msg.setVkId(13);
        msg.setDialogId(CHAT);
        msg.setFrom(new Member(MemberType.USER, 7));
        msg.setAttaches(Collections.singletonList(new AttachPoll(41, AttachSyncState.DONE, 7, poll(0))));
        engine.getEnvironment().getStorage().getMessagesDelegate().getEntryDelegate().put(Collections.singletonList(msg));
        TestObserver<MsgSyncStateEvent> changed = engine.observeEvents().ofType(MsgSyncStateEvent.class).take(1).test();

        // The test expects the stored poll to be replaced by the 5-vote version and a sync-state
        // event posted for message 40.
        assertTrue(engine.executeBlocking(null, new UpdatePollCmd(poll(5), "vote")));

        assertTrue(changed.await(5, TimeUnit.SECONDS));
        assertEquals(40, changed.values().get(0).getMsgLocalId());
        MsgFromUser stored = (MsgFromUser) engine.getEnvironment().getStorage().getMessagesDelegate().getEntryDelegate().getByLocalId(40);
        assertEquals(5, ((AttachPoll) stored.getAttaches().get(0)).getPoll().getVotes());
        // Poll 78 is held by no stored message, so the command returns false.
        assertFalse(engine.executeBlocking(null, new UpdatePollCmd(new Poll(78, 7, 0L, 0L, false, "other",
                Collections.emptyList(), null, false, false, 1, new IntArrayList(), false, true, false), "vote")));
    }

    @Test
    public void messageIsSentByItsBackgroundTaskAndGetsItsServerId() throws Exception {
        // Server id 77 is the send reply.
        answers.add("{\"response\":77}");
        TestObserver<MsgSyncStateEvent> synced = engine.observeEvents().ofType(MsgSyncStateEvent.class).take(1).test();

        // The command returns the message at once with its local id; the send itself is done by a
        // background task, hence the wait on the sync-state event.
        List<Msg> sent = engine.executeBlocking(null, new MsgSendViaBgCmd.Builder().setDialogId(5).setText("hi").build());

        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertEquals("/method/messages.send", api.paths().get(0));
        assertEquals("hi", api.forms().get(0).get("message"));
        assertEquals("5", api.forms().get(0).get("peer_id"));
        int localId = sent.get(0).getLocalId();
        Msg stored = engine.executeBlocking(null, new GetMessagesCmd(IntArrayList.of(localId))).getValue(localId);
        // The stored message now carries server id 77 and DONE state.
        assertEquals(77, stored.getVkId());
        assertEquals(MsgSyncState.DONE, stored.getSyncState());
    }

    @Test
    public void failedMessageIsSentAgain() throws Exception {
        engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)); // the environment is up
        // A REJECTED message with local id 50 and random id 9 is written to storage directly.
        MsgFromUser failed = new MsgFromUser();
        failed.setLocalId(50);
        failed.setDialogId(5);
        failed.setRandomId(9);
        failed.setText("again");
        failed.setFrom(new Member(MemberType.USER, 1));
        failed.setSyncState(MsgSyncState.REJECTED);
        engine.getEnvironment().getStorage().getMessagesDelegate().getEntryDelegate().put(Collections.singletonList(failed));
        answers.add("{\"response\":78}");

        // Resend starts a background send; the test polls storage until server id 78 lands on the
        // same local id 50.
        assertTrue(engine.executeBlocking(null, new MsgResendCmd(50, 5)));

        awaitTrue(() -> engine.executeBlocking(null, new GetMessagesCmd(IntArrayList.of(50))).getValue(50).getVkId() == 78);
        assertEquals("again", api.forms().get(0).get("message"));
    }

    @Test
    public void replyForwardsTheMessageRepliedTo() throws Exception {
        answers.add("{\"response\":{\"count\":1,\"items\":[" + message(12, 5, 5, "question") + "],\"conversations\":["
                + conversation(5, "user", 5) + "],\"profiles\":[]}}");
        MsgHistory loaded = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.NETWORK).build()));
        answers.add("{\"response\":79}");

        // Replying to the local id of message 12 must forward it, so the send carries
        // forward_messages with server id 12.
        engine.executeBlocking(null, new MsgReplyCmd(5, loaded.list.get(0).getLocalId(), "answer", "", "",
                Collections.emptyList(), new IntArrayList()));

        // The send runs in the background, so the test waits for a second request.
        awaitTrue(() -> api.paths().size() > 1);
        assertEquals("/method/messages.send", api.paths().get(1));
        assertEquals("answer", api.forms().get(1).get("message"));
        assertEquals("12", api.forms().get(1).get("forward_messages"));
    }

    @Test
    public void readMarkIsSentByItsBackgroundTask() throws Exception {
        answers.add("{\"response\":1}");

        engine.executeBlocking(null, new MsgMarkAsReadViaBgCmd(5, 12, null));

        // Waits until nothing is pending for dialog 5 and the request has been recorded.
        awaitTrue(() -> engine.getEnvironment().getStorage().getMessagesDelegate().getPendingDelegate().getByDialogId(5).isEmpty()
                && !api.paths().isEmpty());
        assertEquals("/method/messages.markAsRead", api.paths().get(0));
        assertEquals("5", api.forms().get(0).get("peer_id"));
        // start_message_id carries the 12 given to the command.
        assertEquals("12", api.forms().get(0).get("start_message_id"));
    }

    @Test
    public void notificationSettingsAreKeptAndSentByTheBackgroundTask() throws Exception {
        answers.add(CONVERSATION);
        engine.executeBlocking(null, new GetDialogCmd(new DialogsLoadParams(CHAT, Source.NETWORK, false, null)));
        answers.add("{\"response\":1}");

        // The -1 given to setSound is stored at once as the disabled-until value, read back from
        // cache before waiting on any request.
        engine.executeBlocking(null, new DialogNotificationsCmd.Builder().setDialogId(CHAT).setSound(false, -1L).setUseSound(false).build());

        assertEquals(-1L, engine.executeBlocking(null, new GetDialogCmd(CHAT, Source.CACHE)).getValue(CHAT).getNotificationsDisabledUntil());
        // The background task is done when the local settings are cleared and the server-side
        // settings hold -1.
        awaitTrue(() -> {
            DialogEntry entry = engine.getEnvironment().getStorage().getDialogsDelegate().getEntryDelegate().getDialog(CHAT);
            return entry.getPushSettingsLocal() == null && entry.getPushSettingsServer().getDisabledUntil() == -1L;
        });
        assertEquals("/method/account.setSilenceMode", api.paths().get(1));
        assertEquals(String.valueOf(CHAT), api.forms().get(1).get("peer_id"));
        assertEquals("-1", api.forms().get(1).get("time"));
        // sound 0 matches setUseSound(false).
        assertEquals("0", api.forms().get(1).get("sound"));
    }

    @Test
    public void messagesFromACommunityAreAllowedByTheBackgroundTask() throws Exception {
        // A dialog with id -2; pinning it is expected to send allowMessagesFromGroup with group_id
        // 2, the id without its sign.
        Dialog community = new Dialog();
        community.setDialogId(-2);
        answers.add("{\"response\":1}");

        assertTrue(engine.executeBlocking(null, new SetPinnedCmd.Builder().setDialog(community).setPinned(true).build()));

        awaitTrue(() -> !api.paths().isEmpty());
        assertEquals("/method/messages.allowMessagesFromGroup", api.paths().get(0));
        assertEquals("2", api.forms().get(0).get("group_id"));
    }

    @Test
    public void historyIsClearedOnServerAndInStorage() throws Exception {
        answers.add("{\"response\":{\"count\":2,\"items\":[" + message(12, 5, 5, "second") + "," + message(11, 5, 1, "first")
                + "],\"conversations\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");
        engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.NETWORK).build()));
        // last_deleted_id 12 is the newest stored message, followed by a reload reply with no
        // items.
        answers.add("{\"response\":{\"last_deleted_id\":12}}");
        answers.add("{\"response\":{\"count\":0,\"items\":[],\"conversations\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");

        assertTrue(engine.executeBlocking(null, new MsgHistoryClearCmd(5, false, null)));

        assertEquals("/method/messages.deleteConversation", api.paths().get(1));
        MsgHistory cached = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.CACHE).build()));
        // Nothing is left in storage.
        assertEquals(0, cached.list.size());
    }

    @Test
    public void clearingHistoryKeepsTheMessagesAfterTheClearedOne() throws Exception {
        answers.add("{\"response\":{\"count\":3,\"items\":[" + message(13, 5, 5, "third") + "," + message(12, 5, 5, "second") + "," + message(11, 5, 1, "first")
                + "],\"conversations\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");
        engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.NETWORK).build()));
        // Clearing up to message 11 leaves 12 and 13 stored, so two messages are read back.
        answers.add("{\"response\":{\"last_deleted_id\":11}}");
        answers.add("{\"response\":{\"count\":2,\"items\":[" + message(13, 5, 5, "third") + "],\"conversations\":[" + conversation(5, "user", 5) + "],\"profiles\":[]}}");

        assertTrue(engine.executeBlocking(null, new MsgHistoryClearCmd(5, false, null)));

        MsgHistory cached = engine.executeBlocking(null, new MsgHistoryGetCmd(new MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                .setDialogId(5).setLimit(20).setSource(Source.CACHE).build()));
        assertEquals(2, cached.list.size());
    }

    @Test
    public void leavingAChatRemovesTheAccountAndReloadsTheChat() throws Exception {
        // Replies for the removal and for the chat reload that follows it.
        answers.add("{\"response\":1}");
        answers.add(CONVERSATION);
        TestObserver<MemberRemovedEvent> removed = engine.observeEvents().ofType(MemberRemovedEvent.class).take(1).test();

        assertTrue(engine.executeBlocking(null, new DialogsLeaveCmd(CHAT, false, null)));

        assertTrue(removed.await(5, TimeUnit.SECONDS));
        // The removed member has id 1, also sent as user_id, while chat_id is CHAT's local id 1.
        assertEquals(1, removed.values().get(0).getMember().getId());

        assertEquals("/method/messages.removeChatUser", api.paths().get(0));
        assertEquals("1", api.forms().get(0).get("chat_id"));
        assertEquals("1", api.forms().get(0).get("user_id"));
        // The chat is reloaded right after the removal.
        assertEquals("/method/messages.getConversationsById", api.paths().get(1));
    }

    @Test
    public void invitingOneMemberTellsTheAdditionWithTheCallersTag() throws Exception {
        answers.add("{\"response\":1}");
        answers.add(CONVERSATION);
        TestObserver<MemberAddedEvent> added = engine.observeEvents().ofType(MemberAddedEvent.class).take(1).test();

        // The tag given to the command comes back as the changer tag of the member-added event.
        engine.executeBlocking(null, new DialogsInviteCmd(CHAT, new Member(MemberType.USER, 7), false, "settings"));

        assertTrue(added.await(5, TimeUnit.SECONDS));
        assertEquals("settings", added.values().get(0).getChangerTag());
        assertEquals("/method/messages.addChatUser", api.paths().get(0));
    }

    @Test
    public void typingIsSentAtMostOnceInFiveSeconds() throws Exception {
        // Two calls in a row for user 5; the test expects a single setActivity request.
        SetUserActivityCmd.sendThrottled(engine, 5);
        SetUserActivityCmd.sendThrottled(engine, 5);

        awaitTrue(() -> !api.paths().isEmpty());
        engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)); // runs after both would have
        // The full path list holds exactly one entry.
        assertEquals(Collections.singletonList("/method/messages.setActivity"), api.paths());
        assertEquals("5", api.forms().get(0).get("user_id"));
        assertEquals("typing", api.forms().get(0).get("type"));
    }

    @Test
    public void localPhotoIsUploadedBeforeItsMessageIsSent() throws Exception {
        // A file under the cache dir gives the attach a local file URI, which makes the send
        // upload it first.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write("image".getBytes(StandardCharsets.UTF_8));
        }
        AttachImage photo = new AttachImage();
        photo.getLocalImageList().add(new Image(10, 10, android.net.Uri.fromFile(file).toString()));
        // Replies in request order: upload server pointing at this server's /upload path, the
        // upload result, the saved photo, then the send.
        answers.add("{\"response\":{\"upload_url\":\"" + api.base() + "/upload\",\"album_id\":3,\"user_id\":1}}");
        answers.add("{\"server\":\"7\",\"photo\":\"[]\",\"hash\":\"h1\"}");
        answers.add("{\"response\":[{\"id\":15,\"album_id\":3,\"owner_id\":1,\"date\":1500000000,\"sizes\":[]}]}");
        answers.add("{\"response\":80}");

        engine.executeBlocking(null, new MsgSendViaBgCmd.Builder().setDialogId(5).addAttach(photo).build());

        awaitTrue(() -> api.paths().size() >= 4);
        assertEquals(java.util.Arrays.asList("/method/photos.getMessagesUploadServer", "/upload",
                "/method/photos.saveMessagesPhoto", "/method/messages.send"), api.paths());
        // The server and hash returned by the upload are passed on to saveMessagesPhoto.
        assertEquals("7", api.forms().get(2).get("server"));
        assertEquals("h1", api.forms().get(2).get("hash"));
        // The attachment is built from the saved photo's owner_id 1 and id 15 as photo1_15.
        assertEquals("photo1_15", api.forms().get(3).get("attachment"));
    }

    @Test
    public void anErrorWrappedAroundAWrappedErrorIsNoCycle() throws Exception {
        engine.executeBlocking(null, new DialogsCounterGetCmd(Source.CACHE)); // the environment is up
        // Wraps a throwable, then wraps another around the returned holder; the outer cause must
        // not count as a cycle.
        CausationHolder first = CausationUtils.wrapThrowable("load", new Throwable("offline"));
        CausationHolder second = CausationUtils.wrapThrowable(first, new Throwable("offline again"));

        assertFalse(new CycleDetector(engine.getEnvironment()).checkCycle(second.getCause()));
    }

    /**
     * Polls the condition every 50 ms and fails with "timed out" once 10 seconds have passed; an
     * exception thrown by the condition fails the test.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Poll 77 owned by 7 with the given vote count; the poll update test stores the 0-vote one and
     * sends the 5-vote one.
     */
    private static Poll poll(int votes) {
        return new Poll(77, 7, 0L, 0L, false, "Lunch?", Collections.emptyList(), null, false, false, votes,
                new IntArrayList(), false, true, false);
    }
}
