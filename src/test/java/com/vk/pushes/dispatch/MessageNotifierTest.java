/*
 * Robolectric tests of PushMessageStore and MessageNotifier, the singletons that keep pushed
 * messages per dialog and post each dialog's notification. Messages are added straight to the
 * store through a helper that builds a message container, then read back sorted or removed through
 * the notifier, whose effect is checked on the shadow notification manager.
 */
package com.vk.pushes.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.pushes.PushMessage;
import com.vk.im.ui.bridge.ImBridgeHolder;
import com.vk.pushes.messages.url.MessageNotification;
import com.vk.pushes.messages.url.MessageNotification.MessageNotificationContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import sova.x.im.sound.ImUiProvider;

/** Pushed messages are kept per dialog; removing them rebuilds the dialog's notification, the last one takes it away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageNotifierTest {
    private static final String AVATAR = "file:///no-such-avatar.png";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The code under test takes its context from AppContextHolder and its IM bridge from
        // ImBridgeHolder, so both are set before any message is built.
        AppContextHolder.appContext = context;
        ImBridgeHolder.setBridge(ImUiProvider.INSTANCE);
    }

    private static MessageNotificationContainer push(int peerId, int msgId, String text) {
        // Every message comes from Ann with the same avatar; only the dialog, message id and text
        // vary, and the tag comes from getMessageTag for that pair.
        return new MessageNotificationContainer("Ann", text, AVATAR, MessageNotification.getMessageTag(peerId, msgId),
                false, null, peerId, msgId, false, false, false);
    }

    @Test
    public void messagesStackPerDialogInOrderAndARepeatedIdReplaces() {
        PushMessageStore.INSTANCE.addMessage(push(7, 2, "second"), AVATAR);
        PushMessageStore.INSTANCE.addMessage(push(7, 1, "first"), AVATAR);
        // Adding message 2 again replaces its text rather than adding a third entry.
        PushMessageStore.INSTANCE.addMessage(push(7, 2, "second, edited"), AVATAR);
        PushMessageStore.INSTANCE.addMessage(push(8, 5, "another dialog"), AVATAR);

        List<PushMessage> list = PushMessageStore.INSTANCE.getSortedMessages(7);
        // Dialog 8's message stays out of dialog 7's list, and the list is sorted by id, so
        // message 1, though added after 2, comes first.
        assertEquals(2, list.size());
        assertEquals(Integer.valueOf(1), list.get(0).getId());
        assertEquals("second, edited", list.get(1).getMessage());
        assertEquals("Ann", list.get(1).getSender());
    }

    @Test
    public void removingRebuildsTheNotificationAndTheLastRemovalDismissesIt() {
        for (int id = 1; id <= 3; id++) {
            PushMessageStore.INSTANCE.addMessage(push(9, id, "m" + id), AVATAR);
        }
        NotificationManager nm = NotificationUtils2.INSTANCE.getNotificationManager(context);
        String tag = MessageNotification.getTag(9);

        // With the flag true, removing message 2 also drops message 1, leaving only 3, and the
        // dialog's notification, tagged by getTag(9) with id 1, is rebuilt rather than cancelled.
        MessageNotifier.INSTANCE.removeMessageNotification(context, 9, 2, true);
        List<PushMessage> left = PushMessageStore.INSTANCE.getSortedMessages(9);
        assertEquals(1, left.size());
        assertEquals(Integer.valueOf(3), left.get(0).getId());
        assertNotNull(shadowOf(nm).getNotification(tag, 1));

        // Removing the last message empties the dialog and takes its notification away.
        MessageNotifier.INSTANCE.removeMessageNotification(context, 9, 3, false);
        assertTrue(PushMessageStore.INSTANCE.getSortedMessages(9).isEmpty());
        assertNull(shadowOf(nm).getNotification(tag, 1));
    }
}
