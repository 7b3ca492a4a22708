/*
 * Robolectric test that opens a live video dialog over a plain activity, with requests going to a
 * LocalApiServer. It reuses the host from the full-screen dialog test, which records in its exited
 * field that onExitStart was called. It then sends a back key, gives the main looper a second and
 * checks the host, the dialog and the tagged fragment.
 */
package sova.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sova.api.LocalApiServer;
import sova.api.VideoFile;
import sova.x.TestViews;
import sova.x.attachments.VideoAttachment;

/** The live dialog opens over an activity and back closes it, telling its host and taking the lifecycle handler out of the activity. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoDialogTest {

    @Test
    public void backClosesTheDialog() throws Exception {
        // The local API server from TestViews.prepare answers the dialog's requests and is stopped
        // as the test's last step.
        LocalApiServer api = TestViews.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFile video = new VideoFile();
        video.ownerId = -5;
        video.videoId = video.id = 7;
        FullScreenVideoDialogTest.Host host = new FullScreenVideoDialogTest.Host();
        // The nulls and false fill the constructor's other arguments; the host stays reachable so
        // the test can read its exited flag afterwards.
        LiveVideoDialog dialog = new LiveVideoDialog(activity, null, null, new VideoAttachment(video), host, null, false);
        dialog.show();
        // Drains the main looper so what show() posted has run before the dialog state and the
        // fragment are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("LifecycleHandler"));

        // Only ACTION_DOWN is sent; the second of looper time after it lets the exit run to its
        // end before the checks.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.exited);
        assertFalse(dialog.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag("LifecycleHandler"));
        api.stop();
    }
}
