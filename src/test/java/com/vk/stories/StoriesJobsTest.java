package com.vk.stories;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.camera.focus.CameraView;
import com.vk.media.camera.CameraManager;
import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.stories.editor.PhotoStoryEditorView;
import com.vk.stories.view.StoryPreviewView;
import com.vk.stories.view.StoryView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import sova.x.JobRun;
import sova.x.LinkRedirActivity;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.api.account.GetPrivacySettings;
import sova.x.api.stories.GetStories;
import sova.x.auth.VKAuth;
import sova.x.data.PrivacyCategory;
import sova.x.data.PrivacySetting;
import sova.x.fragments.NewsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stories jobs from the start: the news' stories row and viewer, a story link, sharing a photo of the camera as a new
 * story (to a friend: the card in the chat), a reply, recording with the camera, a story from the gallery. The device's camera is Robolectric's (TestVKApplication gives it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class StoriesJobsTest {
    /** The story camera a test opened: it is left (paused, destroyed) after the test, which lets the device's camera go. */
    private static CreateStoryActivity cameraScreen;

    @After
    public void leaveCamera() {
        if (cameraScreen != null) {
            Instrumentation device = InstrumentationRegistry.getInstrumentation();
            device.callActivityOnPause(cameraScreen);
            device.callActivityOnStop(cameraScreen);
            device.callActivityOnDestroy(cameraScreen);
            cameraScreen = null;
        }
    }

    /**
     * The stories row of the news opens an owner's stories in the viewer, which reports them seen; back before the first
     * story stays, past the owner's last story the pager's next owner plays.
     */
    @Test
    public void storiesRowOpensTheViewer() throws Exception {
        MainActivity main = news();
        View row = (View) JobRun.await(main, "Story", 5000).getParent().getParent();
        View boris = (View) JobRun.find(row, "Boris Holm").getParent();
        assertNotNull(JobRun.find(row, "Night owls"));

        boris.findViewById(R.id.click_handler).performClick();
        JobRun.idle(300);

        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof StoryViewDialog && viewer.isShowing());
        assertNotNull(JobRun.find(viewer.getWindow().getDecorView(), "Boris Holm"));
        for (int i = 0; i < 40 && !ownerStoriesSeen(2); i++) {
            JobRun.idle(100);
        }
        assertTrue(ownerStoriesSeen(2));

        StoryViewDialog dialog = (StoryViewDialog) viewer;
        tapAt(dialog.getStoryView(), 10);
        assertEquals(400, dialog.getStoryView().getCurrentStory().id);
        tapAt(dialog.getStoryView(), 400);
        tapAt(dialog.getStoryView(), 400);
        assertEquals(-1, dialog.getStoryView().getCurrentStory().ownerId);
        for (int i = 0; i < 40 && !ownerStoriesSeen(-1); i++) {
            JobRun.idle(100);
        }
        assertTrue(ownerStoriesSeen(-1));
    }

    /**
     * An own story shows its views (those markSeen recorded); a tap on them lists the viewers; the list closed, the story plays on.
     * Its graphics are the device's (Robolectric's legacy graphics decode any resource, also the list's close icon as a shape).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownStoryListsItsViewers() throws Exception {
        View row = (View) JobRun.await(news(), "Story", 5000).getParent().getParent();
        ((View) JobRun.find(row, "Boris Holm").getParent()).findViewById(R.id.click_handler).performClick();
        for (int i = 0; i < 40 && !ownerStoriesSeen(2); i++) {
            JobRun.idle(100);
        }
        ShadowDialog.getLatestDialog().dismiss();
        VKAuth.logout("another user");

        MainActivity boris = JobRun.signIn("boris@example.org", "owl-day");
        ((View) JobRun.await(boris, "Story", 5000).getParent()).findViewById(R.id.click_handler).performClick();
        JobRun.idle(300);
        TextView views = ((StoryViewDialog) ShadowDialog.getLatestDialog()).getStoryView().findViewById(R.id.views_count);
        assertEquals("1", views.getText().toString());
        JobRun.tap(views);
        JobRun.main.pause().stop();
        Activity list = JobRun.next(boris);
        assertNotNull(JobRun.await(list, "Anna Lind", 4000));

        // the list's close button: back on Boris' screen the story plays on to his next one
        ViewGroup bar = ((StoryViewersFragment) list.getFragmentManager().findFragmentById(R.id.fragment_wrapper)).getToolbar();
        assertTrue(((android.support.v7.widget.Toolbar) bar).getNavigationIcon().getIntrinsicWidth() > 0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                JobRun.tap(bar.getChildAt(i));
            }
        }
        assertTrue(list.isFinishing());
        JobRun.main.restart().resume();
        StoryView page = ((StoryViewDialog) ShadowDialog.getLatestDialog()).getStoryView();
        int shown = page.getCurrentStory().id;
        JobRun.idle(5500);
        assertTrue(page.getCurrentStory() == null || page.getCurrentStory().id != shown);
    }

    /** A story link (as another app hands it over) opens the story in the viewer under its owner's name, which reports it seen. */
    @Test
    public void aStoryLinkOpensTheStory() throws Exception {
        JobRun.signIn();
        Activity link = Robolectric.buildActivity(LinkRedirActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/story-1_402"))).setup().get();
        Activity viewer = JobRun.next(link);
        assertTrue(viewer instanceof StoryViewActivity);
        assertNotNull(JobRun.await(viewer, "Night owls", 5000));
        for (int i = 0; i < 40 && !ownerStoriesSeen(-1); i++) {
            JobRun.idle(100);
        }
        assertTrue(ownerStoriesSeen(-1));
    }

    /** A photo of the camera shared to "My story" is published (the upload server keeps it among the user's stories). */
    @Test
    public void sharedStoryIsPublished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = news();
        int before = ownStories();
        CreateStoryActivity camera = openCamera(main);

        previewFrame();
        TestViews.touch(camera.findViewById(R.id.shutter_button));
        View share = camera.findViewById(R.id.share_instant);
        assertTrue(share.isShown());
        share.performClick();
        JobRun.idle(300);
        assertNotNull(JobRun.nextOf(ShareStoryActivity.class));
        TestViews.runUploads();

        for (int i = 0; i < 40 && ownStories() == before; i++) {
            JobRun.idle(100);
        }
        assertEquals(before + 1, ownStories());
    }

    /**
     * A photo sent to a friend only ("My story" unticked, Boris ticked; with nothing ticked Send does nothing) stays out of
     * the user's stories and comes to Boris in a message.
     */
    @Test
    public void storySentToAFriendOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateStoryActivity camera = openCamera(news());
        previewFrame();
        TestViews.touch(camera.findViewById(R.id.shutter_button));
        camera.findViewById(R.id.share_with_messages).performClick();
        JobRun.idle(300);
        ShareStoryActivity share = JobRun.nextOf(ShareStoryActivity.class);
        JobRun.tap(JobRun.await(share, "My story", 3000));
        JobRun.tap(share.findViewById(R.id.btn_send));
        assertFalse(share.isFinishing());
        JobRun.tap(JobRun.await(share, "Boris Holm", 3000));
        JobRun.tap(share.findViewById(R.id.btn_send));
        assertTrue(share.isFinishing());
        TestViews.runUploads();

        assertEquals(0, ownStories());
        JSONObject last = JobRun.lastMessage("boris@example.org", "owl-day", 1);
        assertEquals(1, last.getInt("from_id"));
        JSONObject story = last.getJSONArray("attachments").getJSONObject(0).getJSONObject("story");

        // Boris' chat with Anna shows the story's card under her name; a tap opens that story in the viewer
        VKAuth.logout("another user");
        Activity chat = JobRun.openChat(JobRun.openMessages(JobRun.signIn("boris@example.org", "owl-day")), "Anna Lind");
        View card = (View) JobRun.await(chat, "Story by Anna Lind", 5000).getParent();
        JobRun.drainStarted(chat);
        TestViews.openClickLock();
        card.performClick();
        JobRun.idle(300);
        assertEquals("1_" + story.getInt("id"), shadowOf(chat).peekNextStartedActivity().getStringExtra("open_story"));
        Activity viewer = JobRun.next(chat);
        assertTrue(viewer instanceof StoryViewActivity);
        assertNotNull(JobRun.await(viewer, "Anna Lind", 5000));
    }

    /**
     * The viewer's reply button on Boris' story opens the camera for a reply, which shows its parent; the published reply
     * keeps its parent, and Anna's story in the viewer shows the parent's card.
     */
    @Test
    public void replyShowsItsParent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = news();
        View row = (View) JobRun.await(main, "Story", 5000).getParent().getParent();
        ((View) JobRun.find(row, "Boris Holm").getParent()).findViewById(R.id.click_handler).performClick();
        JobRun.idle(300);
        StoryViewDialog dialog = (StoryViewDialog) ShadowDialog.getLatestDialog();
        int parent = dialog.getStoryView().getCurrentStory().id;
        CreateStoryActivity camera = openCamera((View) dialog.getStoryView().findViewById(R.id.viewers_replies_wrap).getParent());
        dialog.dismiss();
        assertNotNull(JobRun.await(camera, "Reply to Boris Holm", 3000));
        assertNotNull(JobRun.await(camera, "Boris\nHolm", 3000));
        previewFrame();
        TestViews.touch(camera.findViewById(R.id.shutter_button));
        camera.findViewById(R.id.share_instant).performClick();
        JobRun.idle(300);
        assertNotNull(JobRun.await(JobRun.nextOf(ShareStoryActivity.class), "Reply to Boris Holm", 3000));
        TestViews.runUploads();

        GetStoriesResponse own = (GetStoriesResponse) new GetStories(1).execSync();
        assertEquals(parent, own.stories.get(0).stories.get(0).parentStoryId);
        ((NewsFragment) main.getNavigator().getCurrentFragment()).onRefresh();
        for (int i = 0; i < 50 && ((StoryPreviewView) JobRun.await(main, "Story", 100).getParent()).getStory().stories.isEmpty(); i++) {
            JobRun.idle(100);
        }
        TestViews.openClickLock();
        ((View) JobRun.await(main, "Story", 100).getParent()).findViewById(R.id.click_handler).performClick();
        JobRun.idle(300);
        View mine = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(JobRun.await(mine, false, 4000, "Boris\nHolm").getParent() instanceof StoryParentView);
    }

    /** A photo of a grey scene (the camera's mid-grey frame: luma and chroma 128) is grey in the story editor. */
    @Test
    public void greyScenePhotoIsGrey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateStoryActivity camera = openCamera(news());
        previewFrame((byte) 128);
        TestViews.touch(camera.findViewById(R.id.shutter_button));
        JobRun.idle(300);
        View editor = ((ViewGroup) camera.findViewById(R.id.fl_preview_container)).getChildAt(0);
        Field photo = PhotoStoryEditorView.class.getDeclaredField("photoBitmap");
        photo.setAccessible(true);
        int pixel = ((Bitmap) photo.get(editor)).getPixel(320, 240);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }

    /** Holding the shutter records a clip through the camera's recorder until it is let go. */
    @Test
    public void holdingTheShutterRecords() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateStoryActivity camera = openCamera(news());
        CameraView view = (CameraView) ((ViewGroup) camera.findViewById(R.id.fl_camera_container)).getChildAt(0);
        View shutter = camera.findViewById(R.id.shutter_button);
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shutter.getWidth() / 2f, shutter.getHeight() / 2f, 0));
        JobRun.idle(1500);
        assertTrue(view.isRecording());
        assertTrue(view.getOutputFile().getName().endsWith(".mp4"));

        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, shutter.getWidth() / 2f, shutter.getHeight() / 2f, 0));
        JobRun.idle(300);
        assertFalse(view.isRecording());
    }

    /** The camera's privacy settings save the chosen audience with Done. */
    @Test
    public void privacyDoneSavesTheChoice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CreateStoryActivity camera = openCamera(news());
        camera.findViewById(R.id.iv_settings).performClick();
        JobRun.idle(300);
        StoryPrivacySettingsActivity privacy = JobRun.nextOf(StoryPrivacySettingsActivity.class);
        TestViews.touch(JobRun.await(privacy, "Friends only", 3000));
        privacy.findViewById(R.id.done).performClick();
        JobRun.idle(300);

        assertTrue(privacy.isFinishing());
        for (int i = 0; i < 30 && !"friends".equals(storiesPrivacy()); i++) {
            JobRun.idle(100);
        }
        assertEquals("friends", storiesPrivacy());
    }

    /** The camera's gallery lists the device's pictures; the one picked comes back into the story editor. */
    @Test
    public void galleryPictureOpensTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(Pictures.class).create("media");
        CreateStoryActivity camera = openCamera(news());

        View thumbnail = camera.findViewById(R.id.iv_gallery_thumbnail);
        assertTrue(thumbnail.isShown());
        thumbnail.performClick();
        JobRun.idle(300);
        Intent pickIntent = shadowOf(app).getNextStartedActivity();
        PhotoVideoAttachActivity picker = Robolectric.buildActivity(PhotoVideoAttachActivity.class, pickIntent).setup().get();
        assertNotNull(JobRun.await(picker, "All photos", 3000));
        ViewGroup grid = picker.findViewById(R.id.rv_gallery);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        JobRun.idle(800);
        ShadowDialog.getLatestDialog().findViewById(R.id.acv_bottom_panel_counter).performClick();
        JobRun.idle(500);

        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        Uri picked = result.getBundleExtra("result_attachments").<Uri>getParcelableArrayList("result_files").get(0);
        assertEquals("mill.png", picked.getLastPathSegment());
        shadowOf(camera).receiveResult(pickIntent, Activity.RESULT_OK, result);
        JobRun.idle(500);
        ViewGroup preview = camera.findViewById(R.id.fl_preview_container);
        assertTrue(preview.getChildAt(0) instanceof PhotoStoryEditorView);
    }

    /** The device's media store: two pictures, files in the app's folder. */
    public static class Pictures extends TestViews.MediaStore {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "media_type", "date_added", "bucket_id", "bucket_display_name", "duration", "_data"});
            String[] names = {"lake.png", "mill.png"};
            for (int i = 0; i < names.length; i++) {
                File f = new File(getContext().getFilesDir(), names[i]);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    Bitmap b = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888);
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
                c.addRow(new Object[]{7 + i, 1, 1765800000L - i, 10, "Camera", 0, f.getPath()});
            }
            return c;
        }
    }

    /**
     * Signs in and shows the news with its stories row: a feed kept from an earlier sign-in is shown at once, the user pulls it
     * down for the fresh page (and its stories).
     */
    private static MainActivity news() throws Exception {
        MainActivity main = JobRun.signIn();
        if (JobRun.await(main, "Story", 2000) == null) {
            ((NewsFragment) main.getNavigator().getCurrentFragment()).onRefresh();
            JobRun.await(main, "Story", 3000);
        }
        return main;
    }

    /** The own container of the news' stories row ("Story") opens the story camera. */
    private static CreateStoryActivity openCamera(MainActivity main) throws Exception {
        return openCamera(((View) JobRun.await(main, "Story", 5000).getParent()).findViewById(R.id.click_handler));
    }

    /** The story camera that a tap on the view opens. */
    private static CreateStoryActivity openCamera(View opener) throws Exception {
        opener.performClick();
        JobRun.idle(300);
        cameraScreen = JobRun.nextOf(CreateStoryActivity.class);
        JobRun.layout(cameraScreen.getWindow().getDecorView());
        return cameraScreen;
    }

    /** The device's camera hands the story camera a preview frame (640x480, NV21). */
    private static void previewFrame() throws Exception {
        previewFrame((byte) 120);
    }

    private static void previewFrame(byte fill) throws Exception {
        Field open = CameraManager.class.getDeclaredField("camera");
        open.setAccessible(true);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, fill);
        shadowOf((Camera) open.get(CameraManager.getInstance())).invokePreviewCallback(frame);
    }

    private static void tapAt(View v, float x) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
        JobRun.idle(300);
    }

    private static boolean ownerStoriesSeen(int ownerId) throws Exception {
        GetStoriesResponse r = (GetStoriesResponse) new GetStories(ownerId).execSync();
        return !r.stories.isEmpty() && r.stories.get(0).stories.get(0).seen;
    }

    private static String storiesPrivacy() throws Exception {
        for (PrivacyCategory category : (java.util.List<PrivacyCategory>) new GetPrivacySettings(true).execSync()) {
            for (PrivacySetting setting : category.settings) {
                if ("stories".equals(setting.key)) {
                    return setting.toApiValue();
                }
            }
        }
        return null;
    }

    private static int ownStories() throws Exception {
        GetStoriesResponse r = (GetStoriesResponse) new GetStories(1).execSync();
        return r == null || r.stories.isEmpty() ? 0 : r.stories.get(0).stories.size();
    }
}
