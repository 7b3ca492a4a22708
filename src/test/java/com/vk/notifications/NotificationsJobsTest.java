package com.vk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.fragments.friends.FriendsJobsTest;

/**
 * Notifications from the start: a notification opens what it is about (a profile, a community, a post by its link); the settings screen shows a choice once saved;
 * the source screens (ignored sources, new posts) take a source out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class NotificationsJobsTest {

    @Test
    public void aNotificationOpensWhatItIsAbout() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        main.findViewById(R.id.menu_feedback).performClick();
        JobRun.tap(JobRun.await(main, "Boris Holm liked your photo", 3000));
        assertNotNull(JobRun.await(JobRun.next(main), "Lakeside", 3000));
        JobRun.tap(JobRun.await(main, "Night owls: meeting on Friday", 1000));
        Activity community = JobRun.next(main);
        JobRun.await(community, "Night owls", 3000);
        assertEquals("Night owls", ((TextView) community.findViewById(R.id.profile_name)).getText().toString());
        JobRun.tap(JobRun.await(main, "Boris Holm commented on the post of Night owls", 1000));
        assertNotNull(JobRun.await(JobRun.next(main), "Meeting on Friday at the old mill.", 3000));
    }

    @Test
    public void theSettingsShowTheSavedChoiceAndTheSourcesLoseARemovedOne() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        main.findViewById(R.id.tab_menu).performClick();
        JobRun.idle(500);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        JobRun.idle(1000);
        touch(JobRun.await(main, main.getString(R.string.sett_notifications), 3000));
        Activity settings = JobRun.next(main);
        JobRun.tap(JobRun.await(settings, "Likes", 3000));
        Activity likes = JobRun.next(settings);
        JobRun.tap(JobRun.await(likes, "From friends", 3000));
        JobRun.idle(500);
        likes.finish();
        assertNotNull(JobRun.await(settings, "From friends", 3000));

        JobRun.tap(JobRun.await(settings, "Ignored sources", 1000));
        Activity ignored = JobRun.next(settings);
        JobRun.await(ignored, "Clara Berg", 3000);
        JobRun.tap(ignored.findViewById(R.id.action));
        JobRun.idle(500);
        assertNull(JobRun.await(ignored, "Clara Berg", 500));
        JobRun.tap(JobRun.await(settings, "New posts", 1000));
        Activity posts = JobRun.next(settings);
        assertNotNull(JobRun.await(posts, "Boris Holm", 3000));
    }

    /** A touch in the middle of the list row that holds the view (the settings list takes touches, not clicks). */
    static void touch(View view) throws Exception {
        View row = view;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        JobRun.idle(300);
    }
}
