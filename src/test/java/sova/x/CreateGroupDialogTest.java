/*
 * Runs CreateGroupDialog in a plain activity against a server that returns a created community
 * with id 77. The test watches the OK button. It is enabled once a name is typed. It is disabled
 * again when the public-page type is chosen, and enabled once a page kind is picked in the
 * spinner. After the click it checks the groups.create form, waits for the dialog to close and
 * checks that a screen was started for the new community.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.ui.CompoundRadioGroup;

/** The create-community dialog sends groups.create with the name, type and page kind, once a public page has its kind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreateGroupDialogTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/", "{\"response\":{\"id\":77,\"name\":\"Owls\",\"type\":\"page\"}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void createsAPublicPageOfTheChosenKind() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CreateGroupDialog dialog = new CreateGroupDialog();
		dialog.show(activity.getFragmentManager(), "create");
		// Runs the pending show transaction so the dialog exists before getDialog() is called.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		((EditText) alert.findViewById(R.id.name)).setText("Owls");
		assertTrue(ok.isEnabled());
		((CompoundRadioGroup) alert.findViewById(R.id.group_type)).setCheckedId(R.id.public_page);
		assertFalse(ok.isEnabled());
		((Spinner) alert.findViewById(R.id.public_type)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok.isEnabled());
		ok.performClick();
		Map<String, String> form = api.awaitForms("/method/groups.create", false).get(0);
		assertEquals("Owls", form.get("title"));
		assertEquals("public", form.get("type"));
		assertEquals("2", form.get("subtype"));
		// Polls for up to about 5 s (100 tries of 50 ms) until the dialog has been dismissed after
		// the answer.
		for (int i = 0; i < 100 && dialog.getDialog() != null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(dialog.getDialog());
		// The answered id 77 appears negated, -77, in the started screen's args bundle.
		assertEquals(-77, shadowOf(activity).getNextStartedActivity().getBundleExtra("args").getInt("id"));
	}
}
