/*
 * Runs VKAuth.authorize and logout against a local server answering /token, checking both the live
 * AuthSession and the settings stored on the device, read back through AuthSettings.load. A
 * refusal must raise an IOException carrying the server's error_description and leave the session
 * signed out.
 */
package sova.x.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.vk.auth.AuthSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * Sign-in against a local token endpoint that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VKAuthTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
        // Empty settings mean a sign-in left over from another test cannot make the refusal case
        // pass.
        AuthSession.setSettings(new AuthSettings());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void signInStoresTheSessionAndSignOutClearsIt() throws Exception {
        api.answer("/token", "{\"access_token\":\"abc\",\"user_id\":12,\"secret\":\"s\"}");
        VKAuth.authorize("me", "pw");
        assertTrue(AuthSession.getCurrent().isLoggedIn());
        // user_id and access_token from the JSON reach the stored settings; the secret is not
        // checked.
        assertEquals(12, AuthSettings.load().getUserId());
        assertEquals("abc", AuthSettings.load().getAccessToken());
        VKAuth.logout("test");
        assertFalse(AuthSession.getCurrent().isLoggedIn());
        assertFalse(AuthSettings.load().isAuthorized());
    }

    @Test
    public void refusalThrowsTheServerTextAndKeepsSignedOut() {
        api.answer("/token", "{\"error\":\"invalid_client\",\"error_description\":\"Username or password is incorrect\"}");
        try {
            VKAuth.authorize("me", "bad");
            // This is reached only if authorize returned normally, which a refusal must not do.
            fail();
        } catch (IOException e) {
            assertEquals("Username or password is incorrect", e.getMessage());
        }
        assertFalse(AuthSession.getCurrent().isLoggedIn());
    }
}
