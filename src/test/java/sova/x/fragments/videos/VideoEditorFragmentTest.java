/*
 * Launches VideoEditorFragment in a TabletDialogActivity through the intent its builder creates,
 * types a new title and selects done. It waits for the activity to finish, then checks the
 * video.edit form and the result intent carrying the edited VideoFile under "video".
 */
package sova.x.fragments.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.api.VideoFile;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.TestViews;

/** The video editor saves the new title through video.edit and hands the edited video back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEditorFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(42, "t1");
        api.answer("/method/video.edit", "{\"response\":1}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void doneSavesTheTitleAndReturnsTheVideo() throws Exception {
        // Of these fields, only videoId is checked in the form, as video_id "9".
        VideoFile video = new VideoFile();
        video.ownerId = 5;
        video.videoId = 9;
        video.title = "Old";
        Application app = RuntimeEnvironment.getApplication();
        // Built from the builder's intent, the activity hosts the fragment in fragment_wrapper,
        // where it is looked up next.
        TabletDialogActivity activity = Robolectric.buildActivity(TabletDialogActivity.class,
                VideoEditorFragment.newInstance(video).createIntent(app)).setup().get();
        VideoEditorFragment fragment = (VideoEditorFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_wrapper);
        ((EditText) fragment.getView().findViewById(R.id.title)).setText("New");
        // A RoboMenuItem carrying the done id stands in for a real toolbar tap.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Finishing is the sign that the save completed; the loop allows about 5 s at 50 ms steps.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, String> form = api.lastForm("/method/video.edit");
        assertEquals("9", form.get("video_id"));
        assertEquals("New", form.get("name"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned VideoFile must carry the new title, not the old one.
        assertEquals("New", ((VideoFile) shadowOf(activity).getResultIntent().getParcelableExtra("video")).title);
    }
}
