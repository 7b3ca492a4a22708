/*
 * Robolectric tests of CaptchaActivity, ValidationActivity and ConfirmationActivity, which hand
 * their outcome back through static fields. setUp resets these fields before each test so that no
 * result carries over between tests. The captcha and validation screens are pointed at port 1 on
 * the loopback address, where the image load is expected to fail. Each screen is driven through
 * its controls or its handle method, and results are read after the controller has paused, stopped
 * and destroyed it. The last test calls ApiValidator directly.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sova.x.auth.AuthSession;

/**
 * The screens that API calls wait on from a background thread: the captcha answer, the
 * validation redirect and the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptchaValidationTest {

	@Before
	public void setUp() {
		// Set before any screen is built, so code that reads the shared application context finds
		// the application.
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		// The static results outlive a test, so each is reset here; ValidationActivity.result goes
		// back to 0, apart from the 1 and 2 the tests below expect.
		CaptchaActivity.finished = false;
		CaptchaActivity.result = null;
		ValidationActivity.result = 0;
	}

	@Test
	public void captchaAnswerReachesWaitingCaller() {
		ActivityController<CaptchaActivity> c = Robolectric.buildActivity(CaptchaActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:1/captcha.png")).setup();
		((EditText) c.get().findViewById(R.id.captcha_text)).setText("k3x9");
		// Clicking OK records the typed text; the controller then takes the screen to its end, so
		// finished and result can be checked.
		c.get().findViewById(R.id.captcha_ok).performClick();
		c.pause().stop().destroy();
		assertTrue(CaptchaActivity.finished);
		assertEquals("k3x9", CaptchaActivity.result);
	}

	@Test
	public void leftCaptchaGivesNoAnswer() {
		ActivityController<CaptchaActivity> c = Robolectric.buildActivity(CaptchaActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:1/captcha.png")).setup();
		// Finishing without a click stands for the user leaving: finished is set but result stays
		// null.
		c.get().finish();
		c.pause().stop().destroy();
		assertTrue(CaptchaActivity.finished);
		assertNull(CaptchaActivity.result);
	}

	@Test
	public void captchaWhoseImageFailsToLoadCloses() throws Exception {
		ActivityController<CaptchaActivity> c = Robolectric.buildActivity(CaptchaActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:1/captcha.png")).setup();
		// The image URL points at a port with no server, so loading fails. The loop gives the
		// failure up to about five seconds, idling the main looper so the screen's reaction can
		// run.
		for (int i = 0; i < 100 && !c.get().isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void validationSuccessStoresSession() {
		AuthSession.setSettings(new AuthSettings().setUserId(5).setAccessToken("old"));
		ActivityController<ValidationActivity> c = Robolectric.buildActivity(ValidationActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:1/validate")).setup();
		// The parameters after # carry success=1, the new token "fresh", user 5 and secret "s2",
		// which must replace the session's old token.
		assertTrue(c.get().handle("https://127.0.0.1:1/blank.html#success=1&access_token=fresh&user_id=5&secret=s2"));
		c.pause().stop().destroy();
		// 2 marks success, as 1 marks cancel in the next test.
		assertEquals(2, ValidationActivity.result);
		assertEquals("fresh", AuthSession.getCurrent().getAccessToken());
		assertEquals("s2", AuthSession.getCurrent().getSecret());
	}

	@Test
	public void validationCancelFails() {
		ActivityController<ValidationActivity> c = Robolectric.buildActivity(ValidationActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:1/validate")).setup();
		// A cancel=1 fragment ends validation with result 1, the failure code.
		assertTrue(c.get().handle("https://127.0.0.1:1/blank.html#cancel=1"));
		c.pause().stop().destroy();
		assertEquals(1, ValidationActivity.result);
	}

	@Test
	public void confirmationContinueConfirms() {
		// These two statics are not reset in setUp, so this test clears them itself.
		ConfirmationActivity.confirmed = false;
		ConfirmationActivity.finished = false;
		ActivityController<ConfirmationActivity> c = Robolectric.buildActivity(ConfirmationActivity.class,
				new Intent().putExtra("confirm_text", "Send?")).setup();
		// The screen shows its question as an AlertDialog; pressing the positive button stands for
		// continue.
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work before the static flags are read.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ConfirmationActivity.finished);
		assertTrue(ConfirmationActivity.confirmed);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void confirmationThatCannotOpenIsNotTakenFromAnEarlierOne() throws Exception {
		// Set to true first, as if an earlier confirmation had been accepted, so the null result
		// below proves that value is not reused.
		ConfirmationActivity.confirmed = true;
		// A server answering wall.post is ready, so any request sent to it would show up in
		// paths().
		sova.api.LocalApiServer api = new sova.api.LocalApiServer().answer("/method/wall.post", "{\"response\":1}");
		try {
			// the error has no confirmation text, so the screen does not open
			assertNull(sova.api.ApiValidator.validateConfirmation(new sova.api.ApiRequest2<Object>("wall.post"), new org.json.JSONObject(), 0));
			// No request reached the server, so the call was not sent again on the strength of the
			// stale flag.
			assertTrue(api.paths().isEmpty());
		} finally {
			// Stopped in finally, so the server's port is released even when an assertion fails.
			api.stop();
		}
	}
}
