/*
 * Builds VideoUploadDialog under a plain Application with owner 42 and a video file in its extras,
 * types a title, and presses the dialog's positive button. It then checks that an
 * UploaderIntentService start was requested and that the activity is finishing.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sova.x.auth.AuthSession;
import sova.x.upload.UploaderIntentService;

/** The upload dialog queues the chosen video with the typed title, and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoUploadDialogTest {

    @Test
    public void okQueuesTheUploadAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // With a plain Application, no VKApplication start-up sets the shared context, so the test
        // sets it itself.
        AppContextHolder.appContext = app;
        // The signed-in user 42 matches the ownerId extra.
        AuthSession.setSettings(new AuthSettings().setUserId(42).setAccessToken("t1"));
        Intent intent = new Intent(app, VideoUploadDialog.class).putExtra("ownerId", 42).putExtra("videoUri", Uri.parse("file:///sdcard/v.mp4"));
        VideoUploadDialog activity = Robolectric.buildActivity(VideoUploadDialog.class, intent).setup().get();
        activity.titleInput.setText(" Owls ");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the started service is read;
        // getNextStartedService gives null if none was started, which fails on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploaderIntentService.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
