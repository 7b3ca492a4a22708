/*
 * Runs upload tasks end to end against the signed-in API that TestViews sets up. runUpload queues
 * a task with UploadManager, takes the service Intent that Robolectric recorded, handles it
 * synchronously in an UploaderIntentService and returns the last broadcast. The tests check that a
 * document and a message photo each end with an UPLOAD_DONE broadcast carrying the upload id and
 * the saved attachment, and that docs.get, paged by type, lists the newly uploaded documents.
 */
package sova.x.upload;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.vk.api.docs.DocsGetRequest;
import com.vk.common.VkPaginationList;

import sova.api.Document;
import sova.x.TestViews;
import sova.x.attachments.DocumentAttachment;
import sova.x.attachments.PhotoAttachment;
import sova.x.auth.AuthSession;
import standin.api.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploads through UploadManager -> UploaderIntentService: the file is posted to the upload server and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentUploadTaskTest {

    /**
     * Created signed in before each test and stopped after it.
     */
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.signedInStandIn();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Runs the queued upload as the service would and returns the broadcast that ends it. */
    private Intent runUpload(UploadTask<?> task) {
        Application app = RuntimeEnvironment.getApplication();
        UploadManager.enqueue(app, task);
        // getNextStartedService removes and returns the oldest recorded service start, so each
        // call takes the intent its own enqueue started.
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the test thread rather than on the IntentService's
        // worker, so the upload has finished and broadcast by the time it returns.
        Robolectric.buildService(UploaderIntentService.class, started).create().get().onHandleIntent(started);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up across calls, as in the loop of the type test, so the last one, not
        // the first, belongs to this upload.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void documentIsUploadedAndSavedToTheUsersDocuments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), "log.zip");
        // "hello" is 5 bytes in UTF-8, the size the result must report.
        Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        DocumentUploadTask task = new DocumentUploadTask(app, f.getPath(), AuthSession.getCurrent().getUid(), false);

        Intent done = runUpload(task);

        assertEquals("com.vkontakte.android.UPLOAD_DONE", done.getAction());
        assertEquals(task.getUploadId(), done.getIntExtra("id", 0));
        DocumentAttachment doc = done.getParcelableExtra("result");
        assertEquals("log.zip", doc.title);
        assertEquals(5, doc.size);
        assertEquals(1, doc.ownerId);
        // The extension comes out as "zip" from the name "log.zip".
        assertEquals("zip", doc.extension);
    }

    /** The documents list pages by type: a positive type keeps that kind only, -1 (the all tab) lists every document. */
    @Test
    public void uploadedDocumentsAreListedByType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int me = AuthSession.getCurrent().getUid();
        // Counts are taken before uploading, so the test holds on an account that already has
        // documents.
        int archivesBefore = new DocsGetRequest(me, 0, 50, 2).execSync().getCount();
        int allBefore = new DocsGetRequest(me, 0, 50, -1).execSync().getCount();
        // Each file is written with its own name as content, so no upload is empty.
        for (String name : new String[]{"notes.txt", "logs.zip"}) {
            File f = new File(app.getFilesDir(), name);
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            runUpload(new DocumentUploadTask(app, f.getPath(), me, false));
        }

        VkPaginationList<? extends Document> archives = new DocsGetRequest(me, 0, 50, 2).execSync();
        VkPaginationList<? extends Document> all = new DocsGetRequest(me, 0, 50, -1).execSync();

        // The archive check counts the returned page, at most 50 items, and expects the new zip
        // first in it, while the all check uses the reported total.
        assertEquals(archivesBefore + 1, archives.getItems().size());
        assertEquals("logs.zip", archives.getItems().get(0).title);
        assertEquals(allBefore + 2, all.getCount());
    }

    @Test
    public void messagePhotoIsUploadedAndSavedUnderTheGivenUploadId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), "p.jpg");
        Files.write(f.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        // The caller picks the upload id here, and the broadcast must echo 4242 rather than one
        // the task makes up.
        MessagesPhotoUploadTask task = new MessagesPhotoUploadTask(app, f.getPath(), 4242);

        Intent done = runUpload(task);

        assertEquals("com.vkontakte.android.UPLOAD_DONE", done.getAction());
        assertEquals(4242, done.getIntExtra("id", 0));
        PhotoAttachment p = done.getParcelableExtra("result");
        // Only checks that a photo id was assigned.
        assertTrue(p.photoId > 0);
        assertEquals(1, p.ownerId);
    }
}
