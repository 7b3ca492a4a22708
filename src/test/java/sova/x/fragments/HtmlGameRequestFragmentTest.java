/*
 * A Robolectric test of the game request dialog against a local API server that returns game 5 and
 * user Bob Ray (id 3) and accepts the send. A plain host activity holds a caller fragment, and
 * loadApplication is called with that fragment. The test polls until the host records a
 * started-for-result intent for FragmentDialogActivity. It then builds that activity from the
 * recorded intent, since Robolectric records started activities without running them. It checks
 * the recipient name, clicks send and waits for the activity to finish before checking the request
 * fields and RESULT_OK.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import sova.api.LocalApiServer;
import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TestViews;

/**
 * The game request dialog loads the game and the recipient, names the recipient, and on "send" sends the game's
 * request to that user and closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlGameRequestFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/method/execute.getAppAndUser", "{\"response\":{\"app\":{\"id\":5,\"title\":\"Owls\",\"type\":\"html5_game\"},"
				+ "\"user\":{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}}}");
		api.answer("/method/apps.sendRequest", "{\"response\":901}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void sendsTheRequestToTheLoadedUserAndCloses() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Fragment caller = new Fragment();
		// commitNow attaches the caller at once, so it belongs to the host before loadApplication
		// receives it.
		host.getFragmentManager().beginTransaction().add(caller, "caller").commitNow();
		HtmlGameRequestFragment.loadApplication(5, 3, "Play with me", "k1", caller);
		ShadowActivity.IntentForResult dialog = null;
		// Polls up to 100 × 50 ms = 5 s; if no activity was started, dialog stays null and the
		// next line throws.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = shadowOf(host).getNextStartedActivityForResult();
		}
		assertEquals(FragmentDialogActivity.class.getName(), dialog.intent.getComponent().getClassName());

		Activity a = Robolectric.buildActivity(FragmentDialogActivity.class, dialog.intent).setup().get();
		// The recipient line starts with the loaded user's full name followed by a space.
		assertTrue(((android.widget.TextView) a.findViewById(R.id.tv_game_to)).getText().toString().startsWith("Bob Ray "));
		a.findViewById(R.id.positive).performClick();
		// Waits up to 5 s for the dialog to finish after send; the finishing state is asserted
		// again below.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Map<String, String> form = api.lastForm("/method/apps.sendRequest");
		// user_id 3 is the user from the getAppAndUser reply, while key and text are the values
		// passed to loadApplication.
		assertEquals("3", form.get("user_id"));
		assertEquals("k1", form.get("key"));
		assertEquals("Play with me", form.get("text"));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
