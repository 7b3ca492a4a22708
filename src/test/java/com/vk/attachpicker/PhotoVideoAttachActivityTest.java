package com.vk.attachpicker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vk.attachpicker.fragment.GalleryFragment;
import com.vk.core.util.AppContextHolder;
import com.vk.mediastore.MediaStoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
}
