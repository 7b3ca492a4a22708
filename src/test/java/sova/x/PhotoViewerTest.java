/*
 * Shows a PhotoViewer over three empty photos starting at index 1 and counts its callbacks in a
 * two-slot array: slot 0 for onOpened, slot 1 for onDismissed. It checks that show() reports one
 * opening and that the pager has three pages and starts on the second. It then checks that Back
 * reports one dismissal once the looper has run.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.photo.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The viewer opens at the chosen photo and tells its opener when it opens and when it is closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoViewerTest {

	@Test
	public void opensAtSelectedPhotoAndReportsOpenAndDismiss() {
		// The viewer is built only after AppContextHolder holds the application context.
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An array rather than local ints, since the anonymous adapter can capture only
		// effectively final locals yet must change the counts.
		final int[] events = {0, 0};
		PhotoViewer viewer = new PhotoViewer(activity, Arrays.asList(new Photo(), new Photo(), new Photo()), 1, new PhotoViewer.PhotoViewerAdapter() {
			@Override
			public void onOpened() {
				events[0]++;
			}

			@Override
			public void onDismissed() {
				events[1]++;
			}
		});
		viewer.show();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(1, events[0]);
		ViewPager pager = TestViews.find(dialog.getWindow().getDecorView(), ViewPager.class);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// Back closes the dialog; the main looper is idled before the dismissal count is checked.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events[1]);
	}
}
