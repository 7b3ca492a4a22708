package sova.x.fragments.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.vk.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.VideoFile;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

/** Videos from the start (Menu, Videos): a tapped video opens in the video player, where it is added to one's own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class VideosJobsTest {

    @Test
    public void aTappedVideoOpensInThePlayer() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        tap(await(main, "Videos", 3000));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the activities the menu started before
        }
        tap(await(main, "Owl at the window", 3000));
        Activity player = next(main);
        assertEquals(VideoActivity.class, player.getClass());
        assertFalse(player.isFinishing());
        assertEquals("Owl at the window", ((VideoFile) player.getIntent().getParcelableExtra("file")).title);
        assertNotNull(player.findViewById(R.id.video_layout));
    }

    @Test
    public void aTaggedVideoIsAddedFromThePlayer() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        tap(await(main, "Videos", 3000));
        tap(await(main, "Tagged", 3000));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the activities the menu started before
        }
        tap(await(main, "Lake at dawn", 3000));
        Activity player = next(main);
        // a tap on the picture shows the player's bar
        player.findViewById(R.id.drag_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
        Toolbar bar = player.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.add).isVisible());
        tap(bar.findViewById(R.id.add));
        for (int i = 0; i < 60 && bar.getMenu().findItem(R.id.add).isVisible(); i++) {
            idle(50);
        }
        assertFalse(bar.getMenu().findItem(R.id.add).isVisible());
    }
}
