package com.vk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.fragments.friends.FriendsJobsTest;

/**
 * Notifications from the start: a notification opens what it is about (a profile, a community, a post by its link); the settings screen turns Do not
 * disturb on and off and shows a choice once saved;
 * the source screens (ignored sources, new posts) take a source out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class NotificationsJobsTest {

    @Test
    public void aNotificationOpensWhatItIsAbout() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        main.findViewById(R.id.menu_feedback).performClick();
        JobRun.tap(JobRun.await(main, "Boris Holm liked your photo", 5000));
        assertNotNull(JobRun.await(FriendsJobsTest.opened(main, 3000), "Lakeside", 5000));
        JobRun.tap(JobRun.await(main, "Night owls: meeting on Friday", 3000));
        Activity community = FriendsJobsTest.opened(main, 3000);
        TextView name = (TextView) community.findViewById(R.id.profile_name);
        for (int i = 0; i < 50 && !"Night owls".contentEquals(name.getText()); i++) {
            JobRun.idle(100);
        }
        assertEquals("Night owls", name.getText().toString());
        JobRun.tap(JobRun.await(main, "Boris Holm commented on the post of Night owls", 3000));
        assertNotNull(JobRun.await(FriendsJobsTest.opened(main, 3000), "Meeting on Friday at the old mill.", 5000));
    }

    @Test
    public void theSettingsShowTheSavedChoiceAndTheSourcesLoseARemovedOne() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        JobRun.menu(main);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        JobRun.idle(1000);
        TestViews.touch(JobRun.await(main, main.getString(R.string.sett_notifications), 3000));
        Activity settings = FriendsJobsTest.opened(main, 3000);
        // Do not disturb for an hour: the row, white, shows its title above the time left, and turns it off again
        TestViews.touch(JobRun.await(settings, "Do not disturb", 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TextView off = JobRun.await(settings, "Turn off Do not disturb", 3000);
        assertTrue(off.getBottom() <= JobRun.await(settings, "Notifications are off for", 100).getTop());
        assertEquals(Color.WHITE, ((ColorDrawable) ((View) off.getParent().getParent().getParent()).getBackground().getCurrent()).getColor());
        TestViews.touch(off);
        assertTrue(JobRun.gone(settings, "Turn off", 3000));
        JobRun.tap(JobRun.await(settings, "Likes", 5000));
        Activity likes = FriendsJobsTest.opened(settings, 3000);
        JobRun.tap(JobRun.await(likes, "From friends", 5000));
        // the saved choice shows on the settings screen once the stand-in has taken it
        assertNotNull(JobRun.await(settings, "From friends", 5000));
        likes.finish();

        TestViews.touch(JobRun.await(settings, "Ignored sources", 3000));
        Activity ignored = FriendsJobsTest.opened(settings, 3000);
        JobRun.await(ignored, "Clara Berg", 5000);
        JobRun.tap(ignored.findViewById(R.id.action));
        assertTrue(JobRun.gone(ignored, "Clara Berg", 5000));
        JobRun.tap(JobRun.await(settings, "New posts", 3000));
        Activity posts = FriendsJobsTest.opened(settings, 3000);
        assertNotNull(JobRun.await(posts, "Boris Holm", 5000));
    }
}
