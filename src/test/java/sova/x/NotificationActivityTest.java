/*
 * Starts NotificationActivity with a UserNotification parsed from JSON and drives the dialog it
 * shows. The dialog's positive button takes its label from the notice's button field. Clicking it
 * must do three things: start an ACTION_VIEW intent for the notice's link, finish the activity,
 * and send notifications.hideUserNotification carrying the notice id.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import sova.api.LocalApiServer;
import sova.x.data.UserNotification;

/** A server notice shown as a dialog: its button opens the notice's link, and the notice is then hidden for good. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationActivityTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/notifications.hideUserNotification", "{\"response\":1}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void buttonOpensTheLinkAndHidesTheNotice() throws Exception {
        // Id 31 is what the hide request must carry as notification_id, and "Open" is what the
        // positive button must read.
        UserNotification notice = new UserNotification(new JSONObject("{\"id\":31,\"title\":\"New stickers\","
                + "\"message\":\"Try them\",\"link\":\"https://example.org/stickers\",\"button\":\"Open\"}"));
        // The notice travels in the user_notification extra; the dialog's button label shows the
        // activity picked it up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("user_notification", notice);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/stickers"), opened.getData());
        assertTrue(activity.isFinishing());
        // The hide request is awaited because it can reach the server after the activity has
        // already finished.
        assertEquals("31", api.awaitForms("/method/notifications.hideUserNotification", false).get(0).get("notification_id"));
    }
}
