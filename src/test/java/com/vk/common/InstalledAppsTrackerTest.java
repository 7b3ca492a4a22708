/*
 * Robolectric test of InstalledAppsTracker.isTrackingEnabled. Tracking is off with no session.
 * With a session it follows the default-preferences boolean "trackInstalledApps", which counts as
 * true while unset.
 */
package com.vk.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.auth.AuthSession;

/** Installed-apps tracking: on by default, off by the user's choice, never without a session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstalledAppsTrackerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = context;
    }

    @Test
    public void trackingFollowsTheSettingOnlyWhileSignedIn() {
        // Empty settings have no user id and no token, so there is no session.
        AuthSession.setSettings(new AuthSettings());
        assertFalse(InstalledAppsTracker.INSTANCE.isTrackingEnabled(context));

        AuthSession.setSettings(new AuthSettings().setUserId(5).setAccessToken("token"));
        // The preference has not been written yet, so this checks the default.
        assertTrue(InstalledAppsTracker.INSTANCE.isTrackingEnabled(context));

        // commit writes synchronously, so the next check already sees false. The write comes last
        // so it cannot affect the earlier assertion.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("trackInstalledApps", false).commit();
        assertFalse(InstalledAppsTracker.INSTANCE.isTrackingEnabled(context));
    }
}
