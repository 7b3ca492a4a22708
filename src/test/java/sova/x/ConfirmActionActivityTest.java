/*
 * Checks that ConfirmActionActivity, started with a hash and a confirm text, posts
 * account.validateAction with that hash and a confirm flag: 1 for the positive button, 0 for the
 * negative one. answer() builds the activity and presses the chosen button on its dialog. It then
 * runs the main looper, checks that the activity finishes and returns the first form the server
 * received.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import sova.api.LocalApiServer;

/** The confirm-action screen sends the user's answer for the action's hash. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfirmActionActivityTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        api.answer("/method/account.validateAction", "{\"response\":1}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private Map<String, String> answer(int button) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmActionActivity.class)
                .putExtra("hash", "h42").putExtra("confirm_text", "Sign in on a new device?");
        ConfirmActionActivity activity = Robolectric.buildActivity(ConfirmActionActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The button is one of AlertDialog's BUTTON_* constants, passed in by each test.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The request can reach the server after the activity has finished, so the form is awaited
        // rather than read at once.
        return api.awaitForms("/method/account.validateAction", false).get(0);
    }

    @Test
    public void confirmSendsTheHashConfirmed() throws Exception {
        Map<String, String> form = answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("h42", form.get("hash"));
        assertEquals("1", form.get("confirm"));
    }

    @Test
    public void cancelSendsTheHashRefused() throws Exception {
        assertEquals("0", answer(AlertDialog.BUTTON_NEGATIVE).get("confirm"));
    }
}
