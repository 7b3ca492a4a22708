package sova.x.fragments.lives;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.live.LivePlayerActivity;

import static org.junit.Assert.assertNotNull;

/** The menu's Live row lists the broadcasts on air; a broadcast opens in the live player under its owner's name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class LivesJobsTest {

    @Test
    public void livesListOpensThePlayer() throws Exception {
        MainActivity main = JobRun.signIn();
        JobRun.menu(main, "Live");
        assertNotNull(JobRun.await(main, "Moonrise over the mill", 3000));
        assertNotNull(JobRun.await(main, "Owls at the lake", 100));

        JobRun.tap(main.findViewById(R.id.video_wrap));
        JobRun.idle(1000);
        Activity player = JobRun.nextOf(LivePlayerActivity.class);

        // The owner's widget writes the name with no-break spaces.
        assertNotNull(JobRun.await(player, "Night\u00A0owls", 3000));
        assertNotNull(JobRun.await(player, "LIVE", 1000));
    }
}
