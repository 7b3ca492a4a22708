package com.vk.newsfeed.posting.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.vk.stories.StoriesJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post editor's gallery (PostingAttachActivity) lists the device's pictures and hands the chosen one back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class PostingAttachJobsTest {

    @Test
    public void galleryHandsThePickedPictureBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(StoriesJobsTest.Pictures.class).create("media");
        Activity editor = openEditor();
        JobRun.tap(editor.findViewById(R.id.posting_tab_photo_button));
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity gallery = Robolectric.buildActivity(PostingAttachActivity.class, started.intent).setup().get();
        JobRun.await(gallery, "All photos", 3000);
        // the album header and its drop-down rows show the album, no placeholder texts
        assertNull(JobRun.find(gallery.getWindow().getDecorView(), "Holder attach"));
        Spinner albums = gallery.findViewById(R.id.attach_gallery_album_spinner);
        View row = albums.getAdapter().getDropDownView(0, null, albums);
        assertEquals("All photos", ((TextView) row.findViewById(R.id.holder_attach_gallery_album_title_text)).getText().toString());
        ViewGroup grid = gallery.findViewById(R.id.attach_gallery_recycler_view);
        assertEquals(3, grid.getChildCount());

        JobRun.tap(grid.getChildAt(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.acv_bottom_panel_counter).performClick();
        JobRun.idle(300);

        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        Uri picked = result.getBundleExtra("result_attachments").<Uri>getParcelableArrayList("result_files").get(0);
        assertEquals("mill.png", picked.getLastPathSegment());
    }

    /** Menu, the user's name (the own profile), Write a post: the post editor. */
    private static Activity openEditor() throws Exception {
        TestViews.openClickLock();
        MainActivity main = JobRun.signIn();
        JobRun.menu(main, "Anna Lind");
        // the own profile opens in the main screen (or a screen of its own)
        Activity profile = JobRun.nextWith("Profile");
        profile = profile != null ? profile : main;
        JobRun.tap(JobRun.await(profile, profile.getString(R.string.profile_write_post), 5000));
        return JobRun.nextWith("Posting");
    }
}
