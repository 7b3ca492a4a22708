/*
 * Launches the banned-account screen from a plain activity, replays the intent it started into
 * FragmentWrapperActivity, and checks what the big button does. setUp points the app-wide context
 * holders at the Robolectric application and signs in a session as user 1, which the sign-out test
 * later expects to be unauthorized. With a restore address in the BanInfo the button starts
 * RestoreFragment for a result. Without one it reads log out, ends the session, starts
 * MainActivity and finishes.
 */
package com.vk.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;
import com.vk.dto.account.BanInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.FragmentWrapperActivity;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.VKApplication;
import sova.x.auth.AuthSession;
import sova.x.auth.VKAuthState;
import sova.x.mods.SOVA;

/** The banned-account screen: it tells the ban, opens the restore page or signs out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannedFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        VKApplication.appContext = app;
        SOVA.setInstance(app);
        AuthSession.setSettings(new AuthSettings().setUserId(1).setAccessToken("tok"));
    }

    /**
     * Launching takes two steps. launch records an intent on the source activity's shadow, and
     * that intent is read back to build the wrapper activity that hosts the fragment. The auth
     * state passed in is fixed data that these checks never read.
     */
    private Activity open(BanInfo info) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BannedFragment.Companion.launch(from, info, new VKAuthState("anna@example.org", "owl-night"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
    }

    @Test
    public void restoreButtonOpensTheBansRestorePage() {
        Activity activity = open(new BanInfo("Anna", "your page is blocked", null, "https://vk.example/restore?hash=r1", null));
        // The header is expected to join the BanInfo's first two fields with a comma and a space.
        assertEquals("Anna, your page is blocked", ((TextView) activity.findViewById(R.id.header)).getText().toString());
        activity.findViewById(R.id.button_banned_big).performClick();
        // The restore page is started for a result, so it is read with
        // getNextStartedActivityForResult and not getNextStartedActivity.
        Intent restore = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RestoreFragment.class, restore.getSerializableExtra("class"));
        // The restore page's URL argument must keep the hash parameter from the BanInfo's restore
        // address.
        assertTrue(restore.getBundleExtra("args").getString(VkUiFragment.URL_ARG_KEY).contains("hash=r1"));
    }

    @Test
    public void withoutRestoreTheButtonSignsOut() {
        // The fourth BanInfo field, the restore address, is null here; that is the case in which
        // the button is expected to sign out.
        Activity activity = open(new BanInfo("Anna", "your page is blocked", null, null, null));
        TextView button = activity.findViewById(R.id.button_banned_big);
        assertEquals(activity.getString(R.string.log_out), button.getText().toString());
        button.performClick();
        // The session set up in setUp must no longer be authorized after the click.
        assertFalse(AuthSession.current().isAuthorized());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
