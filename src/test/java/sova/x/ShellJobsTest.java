package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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
        TestViews.openClickLock();
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
        return main;
    }

    /** Taps the view as a finger does (down and up on its middle), for lists that take their rows' taps from touches. */
    private static void touch(Activity activity, View view) throws Exception {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Opens the settings from the menu's toolbar. */
    private static void settings(MainActivity main) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.app_bar_layout).findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle(500);
    }

    @Test
    public void signOutShowsTheSignInForAnotherUser() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        settings(main);
        touch(main, await(main, "Log out", 3000));
        JobRun.main.newIntent(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn.intent).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText("boris@example.org");
        ((EditText) auth.findViewById(R.id.auth_password)).setText("owl-day");
        auth.findViewById(R.id.auth_sign_in).performClick();
        for (int i = 0; i < 100 && !auth.isFinishing(); i++) {
            idle(50);
        }
        assertEquals(2, AuthSession.getCurrent().getUserId());
    }

    @Test
    public void theDrawerMenuOpensItsRows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableDrawer", true).commit();
        MainActivity main = signIn();
        SlidingPaneLayout pane = (SlidingPaneLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        pane.openPane();
        idle(300);
        touch(main, await(main, "Friends", 3000));
        await(main, "Clara Berg", 3000);
        assertNotNull(JobRun.find(main.findViewById(R.id.fragment_wrapper), "Friends"));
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
