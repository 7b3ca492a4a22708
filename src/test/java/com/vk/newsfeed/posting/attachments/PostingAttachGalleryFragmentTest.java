/*
 * Opens PostingAttachActivity on the gallery page with storage permission granted and no pictures
 * on the device, then checks the album spinner and which views are shown. Albums arrive after the
 * activity starts, so the test polls the spinner's adapter while idling the main looper. The
 * system property set in the test changes how Robolectric's spinner reports selections, and
 * tearDown clears it so other tests get the default.
 */
package com.vk.newsfeed.posting.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.vk.core.util.AppContextHolder;
import com.vk.mediastore.MediaAlbum;
import com.vk.newsfeed.posting.attachments.gallery.PostingAttachGalleryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.R;

/** The post editor's gallery page: with storage access and no pictures on the device it offers all photos and the user's photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingAttachGalleryFragmentTest {

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void withoutDevicePicturesTheAlbumListHasThePlaceholders() throws Exception {
		// the spinner reports a selection only when it changes, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The app context holder is set before the activity starts, so code that reads it finds
		// the test application.
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		// The permission is granted before the activity starts, so the page already has it when it
		// is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = PostingAttachActivity.Companion.intent(RuntimeEnvironment.getApplication(), PostingAttachGalleryFragment.class, null);
		Activity activity = Robolectric.buildActivity(PostingAttachActivity.class, intent).setup().get();
		Spinner albums = activity.findViewById(R.id.attach_gallery_album_spinner);
		// Waits up to 100 rounds of 50 ms for the spinner to hold two albums.
		for (int i = 0; i < 100 && albums.getAdapter().getCount() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, albums.getAdapter().getCount());
		assertEquals("All photos", ((MediaAlbum) albums.getAdapter().getItem(0)).getName());
		// The second album is checked by its id rather than by its name.
		assertEquals(-101, ((MediaAlbum) albums.getAdapter().getItem(1)).getId());
		// With no device pictures, the grid is not visible and the empty layout is shown instead.
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.attach_gallery_recycler_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.attach_gallery_no_images_layout).getVisibility());
	}
}
