/*
 * Inflates the appkit_error layout, wraps it in a NetworkErrorView with a retry listener that only
 * counts calls, and adds the layout to the activity's content. Two connectivity-change broadcasts
 * follow: the first must raise the count to 1, the second, sent after the view is hidden, must
 * leave it at 1.
 */
package sova.x.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.R;

/**
 * An error view that is showing retries by itself when connectivity comes back, and stays quiet while it is hidden
 * (setVisibility takes the view's visibility).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkErrorViewTest {

	@Test
	public void retriesWhenConnectivityReturnsWhileShown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View root = activity.getLayoutInflater().inflate(R.layout.appkit_error, null);
		NetworkErrorView error = new NetworkErrorView(root);
		// A one-element array lets the anonymous listener increment a count, since a captured
		// local must be effectively final.
		final int[] retries = {0};
		error.setRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retries[0]++;
			}
		});
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(root);

		activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
		// before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, retries[0]);

		error.setVisibility(View.GONE);
		activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, retries[0]);
	}
}
