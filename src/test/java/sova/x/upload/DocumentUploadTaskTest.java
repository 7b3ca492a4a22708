package sova.x.upload;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import sova.api.Document;
import sova.x.auth.AuthSession;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload chain: a task enqueued with UploadManager runs in UploaderIntentService, gets the upload server, posts the
 * file and saves it; the last broadcast hands on the saved result under the task's id. A loopback server of its own
 * answers the API methods and takes the upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentUploadTaskTest {
    private HttpServer server;
    private String uploaded = "";
    private String saved = "";

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/method/docs.getUploadServer", ex -> answer(ex, "{\"response\":{\"upload_url\":\"" + base + "/upload/doc\"}}"));
        server.createContext("/upload/doc", ex -> { uploaded = read(ex.getRequestBody()); answer(ex, "{\"file\":\"f1\"}"); });
        server.createContext("/method/docs.save", ex -> { saved = read(ex.getRequestBody());
            answer(ex, "{\"response\":[{\"id\":7,\"owner_id\":1,\"title\":\"log.zip\",\"size\":5,\"ext\":\"zip\"}]}"); });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiHost", base).commit();
        AuthSession.setSettings(new AuthSettings());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void documentIsUploadedAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), "log.zip");
        Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        DocumentUploadTask task = new DocumentUploadTask(app, f.getPath(), 1, false);
        UploadManager.enqueue(app, task);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploaderIntentService.class, started).create().get().onHandleIntent(started);

        assertTrue(uploaded, uploaded.contains("name=\"file\"; filename=\"log.zip\"") && uploaded.contains("hello"));
        assertTrue(saved, saved.contains("file=f1"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals(task.getUploadId(), done.getIntExtra("id", 0));
        Document doc = done.getParcelableExtra("result");
        assertEquals("log.zip", doc.title);
        assertEquals(5, doc.size);
    }

    @Test
    public void messagePhotoIsUploadedAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.createContext("/method/photos.getMessagesUploadServer", ex -> answer(ex, "{\"response\":{\"upload_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/upload/photo\"}}"));
        server.createContext("/upload/photo", ex -> { uploaded = read(ex.getRequestBody()); answer(ex, "{\"server\":5,\"photo\":\"[p]\",\"hash\":\"h1\"}"); });
        server.createContext("/method/photos.saveMessagesPhoto", ex -> { saved = read(ex.getRequestBody());
            answer(ex, "{\"response\":[{\"id\":9,\"owner_id\":1,\"album_id\":-3,\"sizes\":[{\"type\":\"m\",\"url\":\"http://x/m.jpg\",\"width\":130,\"height\":97}]}]}"); });
        File f = new File(app.getFilesDir(), "p.jpg");
        Files.write(f.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        MessagesPhotoUploadTask task = new MessagesPhotoUploadTask(app, f.getPath(), 4242);
        UploadManager.enqueue(app, task);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploaderIntentService.class, started).create().get().onHandleIntent(started);
        assertTrue(uploaded, uploaded.contains("name=\"photo\"; filename=\"p.jpg\""));
        assertTrue(saved, saved.contains("server=5") && saved.contains("hash=h1"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals(4242, done.getIntExtra("id", 0));
        sova.x.attachments.PhotoAttachment p = done.getParcelableExtra("result");
        assertEquals(9, p.photoId);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
