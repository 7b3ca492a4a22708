/*
 * Two Robolectric tests drive AuthActivity against a LocalApiServer whose /token answer depends on
 * the password sent. Each test starts from empty settings, and tearDown stops the server
 * afterwards. The submit helper types the login and password, clicks sign in and polls until the
 * screen finishes or enables the button again. The tests then check the finish state, the result
 * code, the stored session and the error text.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.auth.AuthSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import sova.x.auth.AuthSession;

import sova.api.LocalApiServer;

/**
 * Signs in through the sign-in screen against a local server that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthActivityTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare();
		// The answer is computed for each request from the posted form: only the password "secret"
		// yields an access token, user_id 42 and a secret; any other password yields the error
		// whose description the screen shows.
		api.answer("/token", form -> "secret".equals(form.get("password"))
				? "{\"access_token\":\"t1\",\"user_id\":42,\"secret\":\"s1\"}"
				: "{\"error\":\"invalid_client\",\"error_description\":\"Wrong login or password\"}");
		// Empty settings start each test signed out, whatever an earlier test stored.
		AuthSession.setSettings(new AuthSettings());
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void signInStoresSessionAndReturnsOk() throws Exception {
		ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
		AuthActivity a = c.get();
		submit(a, "user@example.org", "secret");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(AuthSession.getCurrent().isLoggedIn());
		assertEquals(42, AuthSession.getCurrent().getUserId());
		// lastForm reads back what the screen posted, showing that the typed login was sent as the
		// username field.
		assertEquals("user@example.org", api.lastForm("/token").get("username"));
	}

	@Test
	public void refusedSignInShowsErrorAndStays() throws Exception {
		ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
		AuthActivity a = c.get();
		submit(a, "user@example.org", "wrong");
		assertFalse(a.isFinishing());
		TextView error = a.findViewById(R.id.auth_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Wrong login or password", error.getText().toString());
		// The button is enabled again after the refusal so the user can retry; the polling loop in
		// submit also stops on this.
		assertTrue(a.findViewById(R.id.auth_sign_in).isEnabled());
		assertFalse(AuthSession.getCurrent().isLoggedIn());
	}

	/**
	 * Sign-in finishes on the main looper after the click, so the helper cannot check its result
	 * straight after performClick.
	 */
	private static void submit(AuthActivity a, String login, String password) throws Exception {
		((EditText) a.findViewById(R.id.auth_login)).setText(login);
		((EditText) a.findViewById(R.id.auth_password)).setText(password);
		a.findViewById(R.id.auth_sign_in).performClick();
		// Polls up to 100 times, 50 ms apart, which is about five seconds. It stops once the
		// screen finishes or the button is enabled again; a disabled button is what marks the
		// request as still running.
		for (int i = 0; i < 100 && !a.isFinishing() && !a.findViewById(R.id.auth_sign_in).isEnabled(); i++) {
			Thread.sleep(50);
			// Idling the main looper runs whatever the sign-in posted back, such as finishing the
			// screen or showing the error.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

}
