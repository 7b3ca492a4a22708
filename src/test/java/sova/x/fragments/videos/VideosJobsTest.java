package sova.x.fragments.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;

import com.vk.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.VideoFile;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

/** Videos from the start (Menu, Videos): a tapped video opens in the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class VideosJobsTest {

    @Test
    public void aTappedVideoOpensInThePlayer() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        tap(await(main, "Videos", 3000));
        tap(await(main, "Owl at the window", 3000));
        Activity player = next(main);
        assertEquals(VideoActivity.class, player.getClass());
        assertFalse(player.isFinishing());
        assertEquals("Owl at the window", ((VideoFile) player.getIntent().getParcelableExtra("file")).title);
        assertNotNull(player.findViewById(R.id.video_layout));
    }
}
