/*
 * Opens SettingsListFragment inside FragmentWrapperActivity through a FragmentLauncher intent,
 * waits until the notifications row's title is shown, touches that row and checks the intent of
 * the activity started next. Its "class" extra must name NotificationsSettingsFragment. A local
 * server is prepared before each test and stopped after it.
 */
package sova.x.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.vk.navigation.FragmentLauncher;
import com.vk.notifications.settings.NotificationsSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.FragmentWrapperActivity;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings list opens a tapped settings screen (the games screen's job test is AppsJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuScreensTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void settingsOpenTheTappedScreen() throws Exception {
        Activity activity = open(SettingsListFragment.class);
        // The title comes from the app's string resources, so the test finds the row by whatever
        // text the app shows.
        String title = activity.getString(sova.x.R.string.sett_notifications);
        assertTrue(TestViews.await(activity, title));
        TestViews.touch(row(activity, title));
        // Robolectric records started activities instead of launching them; the recorded intent is
        // read back here.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsSettingsFragment.class, screen.getSerializableExtra("class"));
    }

    private static Activity open(Class<? extends android.app.Fragment> fragment) {
        return Robolectric.buildActivity(FragmentWrapperActivity.class, new FragmentLauncher(fragment)
                .createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /**
     * Climbs from the matched text view to its ancestor that is a direct child of the
     * RecyclerView, so the touch lands on the whole row and not only on its text.
     */
    private static View row(Activity activity, String text) {
        View row = sova.x.JobRun.find(activity.getWindow().getDecorView(), text, true);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        return row;
    }
}
