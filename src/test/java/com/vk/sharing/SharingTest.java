package com.vk.sharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.vk.sharing.attachment.AttachmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import sova.api.Document;

/** A log archive on this device is shared as a file other apps can read, through the share sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharingTest {

    @Test
    public void localDocumentIsSharedAsReadableFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), ".hidden/logs");
        dir.mkdirs();
        File zip = new File(dir, "log.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new byte[]{1, 2, 3});
        }
        Document doc = new Document();
        doc.url = zip.getAbsolutePath();
        doc.ext = "zip";

        Sharing.from(app).withAttachment(AttachmentFactory.create(doc, true)).share();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("log.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
