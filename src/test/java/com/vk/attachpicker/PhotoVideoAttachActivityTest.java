package com.vk.attachpicker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.vk.attachpicker.fragment.GalleryFragment;
import com.vk.attachpicker.util.MediaFiles;
import com.vk.core.util.AppContextHolder;
import com.vk.mediastore.MediaStoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;

import sova.x.JobRun;
import sova.x.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoVideoAttachActivityTest {

    /**
     * The photo picker as the story camera opens it: the gallery grid shows, and the chosen media
     * comes back as "result_attachments" (files and one video flag per file).
     */
    @Test
    public void pickerShowsGalleryAndReturnsChoice() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        JobRun.grantStorage();
        Intent intent = new Intent(app, PhotoVideoAttachActivity.class)
                .putExtra("single_mode", true)
                .putExtra("media_type", 111)
                .putExtra("camera_enabled", false);
        PhotoVideoAttachActivity activity = Robolectric.buildActivity(PhotoVideoAttachActivity.class, intent).setup().get();

        GalleryFragment gallery = (GalleryFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(gallery);
        assertNotNull(activity.findViewById(R.id.rv_gallery));

        Uri photo = Uri.parse("content://media/external/images/media/5");
        activity.getPickerIntents().select(0, new MediaStoreEntry(5, photo, 0, 0));
        activity.onResult(activity.getPickerIntents().createIntent());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getBundleExtra("result_attachments");
        ArrayList<Uri> files = result.getParcelableArrayList("result_files");
        assertEquals(photo, files.get(0));
        assertEquals(false, result.getBooleanArray("result_video_flags")[0]);
    }

    /** The device's media scanner, which ends its scan when the test says so. */
    @Implements(MediaScannerConnection.class)
    public static class LateScanner {
        static MediaScannerConnection.OnScanCompletedListener pending;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            pending = callback;
        }
    }

    /** A photo taken with styling off closes the picker at once; the scan that ends after it is passed over. */
    @Test
    @Config(shadows = LateScanner.class)
    public void scanEndingAfterThePickerClosedIsPassedOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        JobRun.grantStorage();
        Intent intent = new Intent(app, PhotoVideoAttachActivity.class).putExtra("prevent_styling", true).putExtra("camera_enabled", false);
        ActivityController<PhotoVideoAttachActivity> controller = Robolectric.buildActivity(PhotoVideoAttachActivity.class, intent).setup();
        GalleryFragment gallery = (GalleryFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        android.support.v4.util.Pair<Integer, File> photo = MediaFiles.createCaptureFile(false);
        gallery.onActivityResult(photo.first, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // past the gallery's throttle of its reloads
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        LateScanner.pending.onScanCompleted(photo.second.getPath(), null);
    }

    /** A tabbed picker: the gallery is one of its tabs and loads when the tab asks (ensureLoaded). */
    public static class TabbedPicker extends AttachActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GalleryFragment gallery = new GalleryFragment();
            Bundle args = new Bundle();
            // a time window, so no albums kept from an earlier load are shown at once
            args.putLong("only_last_n_milliseconds", 24 * 60 * 60 * 1000L);
            gallery.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, gallery).commit();
        }
    }

    /** The tab asks for the gallery just after the gallery's own (refused) request on its view: the albums load. */
    @Test
    public void galleryTabAskingRightAfterTheViewLoadsTheAlbums() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        JobRun.grantStorage();
        TabbedPicker activity = Robolectric.buildActivity(TabbedPicker.class).setup().get();
        ((GalleryFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).ensureLoaded();
        View progress = activity.findViewById(R.id.cpv_progress);
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
    }
}
