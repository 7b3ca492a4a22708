/*
 * Robolectric test run at the xhdpi qualifier. It stores a session with user 7 and token "tok",
 * runs AppInitializer.init, then checks the token in ApiConfig and its environment, and the params
 * of two request objects built afterwards.
 */
package sova.x;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import sova.api.ApiConfig;
import sova.api.store.StorePurchaseMethod;
import sova.api.users.GetUsersAndGroupsMethod;
import sova.x.auth.AuthSession;

/**
 * The start's set-up gives the request layer its environment: the session, the screen density and
 * the store's billing support reach the requests built after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xhdpi")
public class AppInitializerTest {

    @Test
    public void requestsReadTheAppThroughTheEnvironment() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        // The session is set before init, so the token checked below can only have come through
        // it.
        AuthSession.setSettings(new AuthSettings().setUserId(7).setAccessToken("tok"));

        AppInitializer.init(app);

        assertEquals("tok", ApiConfig.token);
        assertEquals("tok", ApiConfig.environment.getAccessToken());
        // The store purchase request is built after init, so its no_inapp param reflects what init
        // set up.
        assertEquals("0", new StorePurchaseMethod(1, null, null, null, "Pack").params.get("no_inapp"));
        String fields = (String) new GetUsersAndGroupsMethod(Arrays.asList(1, -2), "").params.get("fields");
        // Only the first of the comma-separated fields is checked: it is the density-dependent
        // photo field expected for the xhdpi qualifier in @Config.
        assertEquals("photo_medium_rec", fields.split(",")[0]);
    }
}
