/*
 * Attaches the install banner to a plain Robolectric activity and checks its title string. It then
 * clicks the button and inspects the next activity started on the application: a VIEW intent with
 * a market: URI. After that the host activity must be finishing.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.vk.core.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.R;

/** The live app banner's button opens the app store on the live video app and closes the banner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VKLiveInstallBannerFragmentTest {

    @Test
    public void buttonOpensTheStoreAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the fragment is added, so the app-wide context holder refers to this test's
        // application.
        AppContextHolder.appContext = app;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VKLiveInstallBannerFragment fragment = new VKLiveInstallBannerFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(app.getString(R.string.vk_live_install_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(R.id.button).performClick();
        // The started activity is read from the application's shadow, where the store intent was
        // recorded.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue(activity.isFinishing());
    }
}
