/*
 * Checks AuthUtils.checkAuth in both session states. With empty AuthSettings it returns false and
 * starts AuthActivity; with a user id and an access token it returns true and starts nothing.
 * AuthSession is static, so the @After method resets it to empty settings.
 */
package sova.x.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.vk.auth.AuthSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.x.AuthActivity;

/** A like or share from a feed asks for a signed-in user: without one the sign-in screen opens instead. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthUtilsTest {

    @After
    public void signOut() {
        AuthSession.setSettings(new AuthSettings());
    }

    @Test
    public void signedOutOpensSignInAndSignedInGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        AuthSession.setSettings(new AuthSettings());
        assertFalse(AuthUtils.checkAuth(app));
        // getNextStartedActivity also removes the intent from the shadow's queue, so the null
        // check further down sees only what the signed-in call started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());

        AuthSession.setSettings(new AuthSettings().setUserId(1).setAccessToken("token"));
        assertTrue(AuthUtils.checkAuth(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
