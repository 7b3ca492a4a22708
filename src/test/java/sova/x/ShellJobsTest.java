package sova.x;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.auth.AuthSession;

/** The shell's jobs from the start: the menu, the toolbar's actions, settings, sign-out, links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class ShellJobsTest {

    /** Signs in, waits for the account's info (the menu reads it when it opens) and opens the menu tab. */
    private static MainActivity menu(String login, String password) throws Exception {
        MainActivity main = signIn(login, password);
        while (shadowOf(main).getNextStartedActivity() != null) {
            idle(10);
        }
        for (int i = 0; i < 60 && !AuthSession.getCurrent().isVkAppsEnabled(); i++) {
            idle(50);
        }
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        return main;
    }

    @Test
    public void theScreensOptionsMenuIsInItsToolbar() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        tap(await(main, "Documents", 3000));
        assertNotNull(await(main, "Add", 3000));
        main.findViewById(R.id.documents_search).performClick();
        Activity search = next(main);
        assertNotNull(search.findViewById(R.id.documents_search_root_layout));
    }

    @Test
    public void theMenuShowsTheRowsTheAccountHas() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        assertNotNull(await(main, "Live", 3000));
        assertNotNull(await(main, "Money transfers", 100));
    }
}
