/*
 * Drives the sign-up password step in a plain Robolectric activity. A callback set before the
 * fragment is attached counts Done presses. The hint must show a suggested password of one to
 * eight characters from 0-9 and a-v. After Done, getPassword must return what was typed, not that
 * suggestion.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import sova.x.R;

/** The sign-up password step: it suggests a password, and Done in the field hands the typed one on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignupPasswordFragmentTest {

    @Test
    public void doneInTheFieldReportsAndThePasswordIsTheTypedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignupPasswordFragment fragment = new SignupPasswordFragment();
        AtomicInteger done = new AtomicInteger();
        // Each call bumps the counter, so exactly one Done must leave it at 1.
        fragment.setCallback(done::incrementAndGet);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        String hint = ((TextView) activity.findViewById(R.id.signup_text_info_2)).getText().toString();
        assertTrue(hint, hint.matches("For example: [0-9a-v]{1,8}"));
        EditText edit = activity.findViewById(R.id.signup_pass_edit);
        edit.setText("owl-night-42");
        // Simulates the keyboard's Done key on the field itself; no button is pressed.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, done.get());
        assertEquals("owl-night-42", fragment.getPassword());
    }
}
