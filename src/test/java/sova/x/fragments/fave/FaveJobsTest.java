package sova.x.fragments.fave;

import static org.junit.Assert.assertNotNull;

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
 * Bookmarks from the start: the menu's bookmarks list the user's bookmarked people, and a row opens the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class FaveJobsTest {

    @Test
    public void aBookmarkOpensTheProfile() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        main.findViewById(R.id.tab_menu).performClick();
        JobRun.tap(JobRun.await(main, main.getString(R.string.menu_fave), 3000));
        JobRun.tap(JobRun.await(main, "Clara Berg", 3000));
        assertNotNull(JobRun.await(JobRun.next(main), "Millbrook", 3000));
    }
}
