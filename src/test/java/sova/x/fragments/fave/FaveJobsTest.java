package sova.x.fragments.fave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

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
 * Bookmarks and the profile's options menu from the start: a user bookmarked from the profile's menu is listed in the
 * menu's bookmarks, whose rows open the profile; the menu blocks the user and unblocks again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class FaveJobsTest {

    @Test
    public void aUserBookmarkedOnTheProfileIsListedAndOpens() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        Activity profile = borisProfile(main);
        toolbar(profile.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.favorites, 0);
        JobRun.idle(1000);
        profile.finish();
        main.findViewById(R.id.tab_menu).performClick();
        JobRun.idle(500);
        JobRun.tap(JobRun.await(main, main.getString(R.string.menu_fave), 3000));
        assertNotNull(JobRun.await(main, "Boris Holm", 3000));
        JobRun.tap(JobRun.await(main, "Clara Berg", 1000));
        assertNotNull(JobRun.await(JobRun.next(main), "Millbrook", 3000));
    }

    @Test
    public void theProfileMenuBlocksAndUnblocks() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        Activity profile = borisProfile(main);
        toolbar(profile.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.block, 0);
        JobRun.idle(1000);
        assertEquals(profile.getString(R.string.profile_unblock),
                toolbar(profile.getWindow().getDecorView()).getMenu().findItem(R.id.block).getTitle().toString());
        toolbar(profile.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.block, 0);
        JobRun.idle(1000);
        assertEquals(profile.getString(R.string.profile_block),
                toolbar(profile.getWindow().getDecorView()).getMenu().findItem(R.id.block).getTitle().toString());
    }

    private static Activity borisProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_menu).performClick();
        JobRun.tap(JobRun.await(main, "Friends", 3000));
        JobRun.tap(JobRun.await(main, "Boris Holm", 3000));
        Activity profile = JobRun.next(main);
        JobRun.await(profile, "Lakeside", 3000);
        return profile;
    }

    /** The shown toolbar of the screen. */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar && view.isShown()) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
