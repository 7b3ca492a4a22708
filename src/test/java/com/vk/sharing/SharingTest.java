/*
 * Builds shares with Sharing.from(app) under Robolectric and reads the intent that share() started
 * from the shadow application. The first test writes a three-byte zip under the app's files dir
 * and shares it as a local Document. It checks that a chooser wraps an ACTION_SEND whose stream is
 * a content Uri, which the app's own resolver describes by name and size. The second test shares a
 * post and checks the send intent's text, subject and package, both with and without external
 * apps.
 */
package com.vk.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.vk.sharing.action.ActionsInfoFactory;
import com.vk.sharing.attachment.AttachmentFactory;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import sova.api.Document;
import sova.x.NewsEntry;

/** A log archive on this device is shared as a file other apps can read, through the share sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharingTest {

    @Test
    public void localDocumentIsSharedAsReadableFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), ".hidden/logs");
        // mkdirs creates any missing parent directories and does nothing if they already exist.
        dir.mkdirs();
        File zip = new File(dir, "log.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // Three bytes, so the SIZE column can be checked as 3.
            out.write(new byte[]{1, 2, 3});
        }
        Document doc = new Document();
        // The url holds a local absolute path, not a web address.
        doc.url = zip.getAbsolutePath();
        doc.ext = "zip";

        Sharing.from(app).withAttachment(AttachmentFactory.create(doc, true)).share();

        // Returns the intent share() started, here the chooser wrapping the send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The query runs through the app's own resolver; DISPLAY_NAME and SIZE are the
        // OpenableColumns a receiving app reads.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("log.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** A post goes as its page address with its text as the subject; kept to this app, only the app's own share target is offered. */
    @Test
    public void postIsSharedAsItsAddressAndOptionallyOnlyInsideTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        NewsEntry post = new NewsEntry();
        // Owner -5 with post 12 yields the "/wall-5_12" suffix checked below.
        post.ownerId = -5;
        post.postId = 12;
        post.text = "Spring is here";

        Sharing.from(app).withAttachment(AttachmentInfoFactory.fromPost(post)).withActions(ActionsInfoFactory.forPost(post)).share();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/wall-5_12"));
        assertEquals("Spring is here", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no package set, any app the chooser lists can receive the share.
        assertNull(send.getPackage());

        // withExternalApps(false) pins the send intent to the app's own package.
        Sharing.from(app).withAttachment(AttachmentInfoFactory.fromPost(post)).withExternalApps(false).share();
        // Each share() starts a new chooser, so this call reads the second one.
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getPackageName(), send.getPackage());
    }
}
