package sova.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sova.api.LocalApiServer;
import sova.api.VideoFile;
import sova.media.VideoPlaybackController;
import sova.media.VideoPlaybackFactory;
import sova.x.R;
import sova.x.TestViews;
import sova.x.attachments.VideoAttachment;

/** The video dialog shows the video's menu over an activity, and its close button closes it and tells its host. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoDialogTest {

    private VideoPlaybackController playback;

    /** The host of the video dialogs' tests: a 100x100 source at the corner, no animated dismiss; it keeps whether the dialog told it of its exit. */
    static final class Host implements AnimatedSwipeDialog.DialogHost {
        boolean exited;

        @Override public Rect getSourceRect() { return new Rect(0, 0, 100, 100); }
        @Override public int[] getSourceOffset() { return new int[] {0, 0}; }
        @Override public boolean isAnimatedDismiss() { return false; }
        @Override public void onEnterAnimationEnd() { }
        @Override public void onExitStart() { exited = true; }
    }

    @Test
    public void showsTheMenuAndCloses() throws Exception {
        LocalApiServer api = TestViews.prepare();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        VideoFile video = new VideoFile();
        video.ownerId = -6;
        video.videoId = video.id = 8;
        video.canAdd = true;
        // the feed row that opens the dialog has started the video's statistics (kept here: the factory holds it weakly)
        playback = VideoPlaybackFactory.create(video);
        playback.initStats(0, 0, "feed", null, null);
        Host host = new Host();
        FullScreenVideoDialog dialog = new FullScreenVideoDialog(activity, new VideoAttachment(video), host);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.add).isVisible());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.exited);
        assertFalse(dialog.isShowing());
        api.stop();
    }
}
