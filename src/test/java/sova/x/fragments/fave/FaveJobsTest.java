/*
 * Drives the running app from sign-in through FriendsJobsTest's helpers, then acts on a friend
 * profile's toolbar menu by item id rather than by tapping. The first test bookmarks the profile,
 * returns to the main screen, finds the bookmark under the menu's fave entry and follows a row to
 * another profile. The second test fires the block item twice and checks that its title flips each
 * time. JobRun.idle after each menu action gives the request time to complete before the next step
 * reads the UI.
 */
package sova.x.fragments.fave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.fragments.friends.FriendsJobsTest;

/**
 * Bookmarks and the profile's options menu from the start: a user bookmarked from the profile's menu is listed in the
 * menu's bookmarks, whose rows open the profile; the menu blocks the user and unblocks again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class FaveJobsTest {

    @Test
    public void aUserBookmarkedOnTheProfileIsListedAndOpens() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        Activity profile = FriendsJobsTest.borisProfile(main);
        // performIdentifierAction fires the favorites item directly, without opening the overflow
        // menu.
        TestViews.find(profile.getWindow().getDecorView(), Toolbar.class, true).getMenu().performIdentifierAction(R.id.favorites, 0);
        JobRun.idle(1000);
        // Finishing the profile returns to the main activity, whose side menu is used next.
        profile.finish();
        JobRun.menu(main, main.getString(R.string.menu_fave));
        assertNotNull(JobRun.await(main, "Boris Holm", 3000));
        // Tapping the second bookmarked user's row starts a profile as the next activity, and that
        // profile must show its expected text.
        JobRun.tap(JobRun.await(main, "Clara Berg", 1000));
        assertNotNull(JobRun.await(JobRun.next(main), "Millbrook", 3000));
    }

    @Test
    public void theProfileMenuBlocksAndUnblocks() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        Activity profile = FriendsJobsTest.borisProfile(main);
        Menu menu = TestViews.find(profile.getWindow().getDecorView(), Toolbar.class, true).getMenu();
        menu.performIdentifierAction(R.id.block, 0);
        JobRun.idle(1000);
        // After the first block, the same item's title reads as the unblock label; the second
        // press restores the block label.
        assertEquals(profile.getString(R.string.profile_unblock), menu.findItem(R.id.block).getTitle().toString());
        menu.performIdentifierAction(R.id.block, 0);
        JobRun.idle(1000);
        assertEquals(profile.getString(R.string.profile_block), menu.findItem(R.id.block).getTitle().toString());
    }
}
