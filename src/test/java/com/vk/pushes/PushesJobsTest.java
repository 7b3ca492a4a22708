package com.vk.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import sova.x.AudioMessagePlayerService;
import sova.x.TestVKApplication;

/** Pushes from the start: the push service hands a push to the app, which shows its notification; a tap opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class PushesJobsTest {

    /**
     * Delivers a push as the push service does: its broadcast reaches Firebase's receiver, which starts the app's
     * messaging service; the service is run as the system runs a started one. Waits until the shade holds count
     * notifications.
     */
    private static List<Notification> push(int count, String... data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "1").putExtra("google.message_id", "0:" + System.nanoTime());
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VkFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(VkFirebaseMessagingService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 60 && shadowOf(nm).getAllNotifications().size() < count; i++) {
            idle(50);
        }
        return shadowOf(nm).getAllNotifications();
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void aFriendRequestAndAMessageArriveAsNotificationsAndTheRequestOpensItsProfile() throws Exception {
        signIn();
        Notification request = push(1, "type", "friend", "title", "Emil Strand", "body", "wants to be your friend",
                "context", "{\"user_id\":4}", "url", "https://vk.com/id4").get(0);
        assertEquals("Emil Strand", title(request));
        assertEquals(2, request.actions.length);
        List<Notification> shade = push(2, "type", "msg", "title", "Boris Holm", "body", "Bring the map",
                "context", "{\"peer_id\":2,\"msg_id\":902}");
        assertEquals(2, shade.size());
        assertEquals("Bring the map", String.valueOf(shade.get(1).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // a push of a type this version does not know shows nothing
        assertEquals(2, push(3, "type", "poll_vote", "title", "A vote", "body", "in your poll").size());

        Activity open = Robolectric.buildActivity(PushOpenActivity.class, shadowOf(request.contentIntent).getSavedIntent()).setup().get();
        Activity profile = next(next(open));
        assertNotNull(await(profile, "Emil Strand", 5000));
        // the tapped notification is gone, the message's stays
        NotificationManager nm = (NotificationManager) open.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Boris Holm", title(shadowOf(nm).getAllNotifications().get(0)));
        // a tap on the message's notification opens the chat with Boris (Robolectric hands its voice message player the binder)
        sova.x.TestViews.playerService(AudioMessagePlayerService.class);
        Intent chat = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertNotNull(await(Robolectric.buildActivity(Class.forName(chat.getComponent().getClassName()).asSubclass(Activity.class), chat)
                .setup().get(), "Are you coming on Friday?", 5000));
    }
}
