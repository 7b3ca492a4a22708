/*
 * Robolectric tests of PushNotificationFactory, which turns a push's string data map into a
 * notification object of the push's type. The tests check the built or shown notification's title,
 * text and actions, then follow its content intent by building PushOpenActivity from the saved
 * intent and reading what that activity started or showed. A push of no known type is checked to
 * give nothing unless it carries a url.
 */
package com.vk.pushes.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vk.core.util.AppContextHolder;
import com.vk.pushes.PushOpenActivity;
import com.vk.pushes.messages.base.BaseMessageUtils;
import com.vk.pushes.messages.url.CommentNotification;
import com.vk.pushes.messages.url.MessageNotification;
import com.vk.pushes.messages.url.UrlPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import sova.x.LinkRedirActivity;

/** A push's data becomes the notification of its type; a tap opens the push's url, a button does its action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNotificationFactoryTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The notification code reads the app context from AppContextHolder, so it is set before
        // any push is created.
        AppContextHolder.appContext = context;
    }

    private static Map<String, String> push(String type, String url, String json) {
        // Every push has the same title and body; url and context are put only when given, so a
        // test can leave a key out entirely rather than send it empty.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", "Ann Lee");
        data.put("body", "Nice photo!");
        if (url != null) data.put("url", url);
        if (json != null) data.put("context", json);
        return data;
    }

    @Test
    public void aCommentPushShowsTheCommentAndItsTapOpensTheComment() throws Exception {
        String url = "https://example.org/wall1_2?reply=3";
        BaseMessageUtils message = PushNotificationFactory.INSTANCE.createPushMessage(context,
                push("comment", url, "{\"owner_id\":1,\"item_id\":2,\"reply_id\":3,\"type\":\"comment\"}"));
        assertTrue(message instanceof CommentNotification);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // show posts the notification through the given manager, so the shadow manager holds it as
        // the first notification.
        message.show(nm);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Ann Lee", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nice photo!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The like button likes the comment itself.
        Intent like = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals("like", like.getStringExtra("push_action"));
        // The like action gets item_id 3, the reply_id, not the post's item_id 2.
        assertEquals(3, like.getIntExtra("item_id", 0));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushOpenActivity.class.getName(), open.getComponent().getClassName());
        // create alone is enough: opening the push starts LinkRedirActivity with the url as data,
        // finishes the activity and clears the notification, as the checks below show.
        PushOpenActivity activity = Robolectric.buildActivity(PushOpenActivity.class, open).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkRedirActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aMessagePushShowsTheDialogsMessages() throws Exception {
        Map<String, String> data = push("msg", null, "{\"peer_id\":77,\"msg_id\":5}");
        BaseMessageUtils message = PushNotificationFactory.INSTANCE.createPushMessage(context, data);
        assertTrue(message instanceof MessageNotification);
        // build returns the notification without posting it, so no manager is needed here.
        Notification n = message.build();
        assertEquals("Ann Lee", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body becomes the first of the notification's text lines rather than its single text.
        assertEquals("Nice photo!", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
    }

    @Test
    public void aShowMessagePushOpensItsMessageWhoseButtonOpensTheUrl() throws Exception {
        BaseMessageUtils message = PushNotificationFactory.INSTANCE.createPushMessage(context, push("show_message", null,
                "{\"title\":\"News\",\"message\":\"Try it\",\"button\":\"Open\",\"url\":\"https://example.org/new\"}"));
        // The show_message context carries the dialog's title, message, button label and url.
        Intent open = shadowOf(message.build().contentIntent).getSavedIntent();
        PushOpenActivity activity = Robolectric.buildActivity(PushOpenActivity.class, open).create().get();
        // Opening this push shows a dialog instead of starting another screen right away.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try it", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/new", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPushOfNoKnownTypeShowsOnlyWithAUrl() throws Exception {
        // A type the factory does not know gives null when there is no url, and a UrlPush when
        // there is one.
        assertNull(PushNotificationFactory.INSTANCE.createPushMessage(context, push("poll", null, null)));
        assertTrue(PushNotificationFactory.INSTANCE.createPushMessage(context, push("poll", "https://example.org/poll", null))
                instanceof UrlPush);
    }
}
