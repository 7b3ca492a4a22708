/*
 * Binds callbacks to VoipWrapper once for the class, with user id 42 and a sender that records
 * each outgoing JSON message in a static list, then feeds invite messages to readVoipMsg. It
 * checks that an invite gets exactly one ringing reply, and that the same msg_hash arriving again
 * from another source sends nothing. It also checks that a new hash gets a reply with the next
 * message id. The test clears the list first because the list and the binding are static and
 * outlive a single test.
 */
package com.vk.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** Signalling through the call engine wrapper: ringing replies and duplicate messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoipWrapperTest {
    /**
     * Static so the lambdas bound in the static bind method can add to it; the list is shared by
     * every test in the class.
     */
    private static final List<JSONObject> sent = new ArrayList<>();

    @BeforeClass
    public static void bind() {
        VoipCallbacks cb = new VoipCallbacks();
        cb.setContextProvider(() -> RuntimeEnvironment.getApplication());
        cb.setCurrentUserIdProvider(() -> 42);
        cb.setSendVoipMessage((peer, json, silent) -> { sent.add(json); return Unit.INSTANCE; });
        cb.setSoundResolver(event -> "");
        cb.setOnDebugLog((tag, msg) -> Unit.INSTANCE);
        cb.setOnWarning((tag, msg) -> Unit.INSTANCE);
        cb.setOnError((tag, msg, e) -> Unit.INSTANCE);
        cb.setRespondToRingingOnRemoteSide(() -> Unit.INSTANCE);
        VoipWrapper.setAppBinding(cb);
    }

    /**
     * Builds an invite from user 5 in session s1. Only msg_hash varies between calls, and that is
     * the field duplicate handling is checked on.
     */
    private static JSONObject invite(String hash) throws Exception {
        return new JSONObject().put("type", "invite").put("user_id", 5).put("first_name", "Ann")
                .put("sessionGuid", "s1").put("msg_hash", hash);
    }

    @Test
    public void inviteIsAnsweredWithRingingOnceAndDuplicatesAreDropped() throws Exception {
        sent.clear();
        VoipWrapper.INSTANCE.readVoipMsg(invite("h1"), "longpoll");

        assertEquals(1, sent.size());
        JSONObject reply = sent.get(0);
        assertEquals("ringing", reply.getString("type"));
        // The expected id pairs the bound user id 42 with a counter starting at 0; the reply to
        // the second, distinct invite carries 42_1.
        assertEquals("42_0", reply.getString("android_msg_id"));
        // The ringing reply is expected not to echo the incoming msg_hash.
        assertFalse(reply.has("msg_hash"));

        // The same message delivered again (push and long poll) is handled once.
        VoipWrapper.INSTANCE.readVoipMsg(invite("h1"), "push");
        // The repeat of h1 arrives with source push instead of longpoll and still adds nothing to
        // the sent list.
        assertEquals(1, sent.size());

        VoipWrapper.INSTANCE.readVoipMsg(invite("h2"), "longpoll");
        assertEquals(2, sent.size());
        assertEquals("42_1", sent.get(1).getString("android_msg_id"));
    }
}
