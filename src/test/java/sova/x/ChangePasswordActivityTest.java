/*
 * Drives the change-password dialog of ChangePasswordActivity against a local API server that
 * answers account.changePassword with a login and a password. setUp builds the activity and takes
 * the latest AlertDialog, and type() fills its three fields. Each test then clicks the positive
 * button and checks three things: what reached the server, what the toast says and whether the
 * dialog stays. With matching passwords the test polls until the activity finishes. With a
 * mismatch it expects no request at all.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import sova.api.LocalApiServer;

/** The change-password dialog: checks the fields, sends the old and new password and keeps what the answer names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChangePasswordActivityTest {
    private LocalApiServer api;
    private ChangePasswordActivity activity;
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each test gets its own prepare() result, stopped again in
        // tearDown.
        api = TestViews.prepare();
        api.answer("/method/account.changePassword", "{\"response\":{\"login\":\"anna@example.org\",\"password\":\"new-secret\"}}");
        activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The activity shows its dialog during setup(), so the latest dialog is the one the tests
        // drive.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void type(String oldPassword, String newPassword, String newPassword2) {
        ((TextView) dialog.findViewById(R.id.old_password)).setText(oldPassword);
        ((TextView) dialog.findViewById(R.id.new_password)).setText(newPassword);
        ((TextView) dialog.findViewById(R.id.new_password2)).setText(newPassword2);
    }

    @Test
    public void okSendsThePasswordsAndKeepsTheAnsweredOnes() throws Exception {
        type("old-secret", "new-secret", "new-secret");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times, 50 ms each (about 5 s), idling the main looper so posted
        // callbacks run, and stops as soon as the activity finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> form = api.forms("/method/account.changePassword").get(0);
        assertEquals("old-secret", form.get("old_password"));
        assertEquals("new-secret", form.get("new_password"));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // Only the login from the answer ends up in pref_account_manager; the answered password is
        // not stored there, as the next assertion shows.
        assertEquals("anna@example.org", RuntimeEnvironment.getApplication().getSharedPreferences("pref_account_manager", Context.MODE_PRIVATE)
                .getString("login", null));
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("pref_account_manager", Context.MODE_PRIVATE)
                .getString("password", null));
    }

    @Test
    public void differingNewPasswordsSendNothing() {
        // The confirmation differs from the new password only in the case of its last letter, so
        // the comparison must be case-sensitive.
        type("old-secret", "new-secret", "new-secreT");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.passwords_not_match), ShadowToast.getTextOfLatestToast());
        // No form was recorded, so the mismatch is caught before any request is made, and the
        // dialog stays open for the user to correct it.
        assertTrue(api.forms("/method/account.changePassword").isEmpty());
        assertTrue(dialog.isShowing());
    }
}
