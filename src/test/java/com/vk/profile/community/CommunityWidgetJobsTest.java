package com.vk.profile.community;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A community's widget shows on its profile, opened from the menu's communities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class CommunityWidgetJobsTest {

    @Test
    public void communityProfileShowsItsWidget() throws Exception {
        MainActivity m = JobRun.signIn();
        // the navigation promo that the start opens stays behind
        while (String.valueOf(shadowOf(m).peekNextStartedActivity()).contains("Promo")) {
            shadowOf(m).getNextStartedActivity();
        }
        JobRun.tap(m.findViewById(R.id.tab_menu));
        JobRun.tap(JobRun.await(m, "Communities", 3000));
        JobRun.tap(JobRun.await(m, "Night owls", 3000));
        Activity community = JobRun.next(m);
        assertNotNull(JobRun.await(community, "Our walks", 4000));
        assertNotNull(JobRun.await(community, "Star night", 1000));
        assertNotNull(JobRun.await(community, "The old mill", 1000));
    }
}
