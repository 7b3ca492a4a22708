/*
 * Starts ReportContentActivity for video 77 of owner -5 and clicks the third row of its reason
 * list. It then polls for up to about 5 s for the activity to finish. The last
 * execute.reportContent form must carry item id, owner id and type from the extras, and reason 2,
 * the clicked row's position. The activity must close with RESULT_OK.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;

/**
 * The report screen sends the picked reason for the item it was started with and closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportContentActivityTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/method/execute.reportContent", "{\"response\":1}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void pickedReasonIsSentForTheItemAndTheScreenCloses() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportContentActivity.class)
				.putExtra("itemID", 77).putExtra("ownerID", -5).putExtra("type", "video").putExtra("refer", "live_video");
		ReportContentActivity a = Robolectric.buildActivity(ReportContentActivity.class, intent).setup().get();
		ListView rows = TestViews.find(a.getWindow().getDecorView(), ListView.class);
		// Row position 2, the third reason, is what the form later carries as reason "2".
		rows.performItemClick(null, 2, 2);
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// lastForm gives the newest recorded form, so it is read only after the wait for the
		// activity to finish.
		Map<String, String> form = api.lastForm("/method/execute.reportContent");
		assertEquals("77", form.get("item_id"));
		assertEquals("-5", form.get("owner_id"));
		assertEquals("video", form.get("type"));
		assertEquals("2", form.get("reason"));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
