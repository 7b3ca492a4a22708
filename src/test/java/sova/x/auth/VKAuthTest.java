package sova.x.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in against a local token endpoint that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VKAuthTest {

    private HttpServer server;
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext).edit()
                .putString("apiHost", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        AuthSession.setSettings(new AuthSettings());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void signInStoresTheSessionAndSignOutClearsIt() throws Exception {
        answer = "{\"access_token\":\"abc\",\"user_id\":12,\"secret\":\"s\"}";
        VKAuth.authorize("me", "pw");
        assertTrue(AuthSession.getCurrent().isLoggedIn());
        assertEquals(12, AuthSettings.load().getUserId());
        assertEquals("abc", AuthSettings.load().getAccessToken());
        VKAuth.logout("test");
        assertFalse(AuthSession.getCurrent().isLoggedIn());
        assertFalse(AuthSettings.load().isAuthorized());
    }

    @Test
    public void refusalThrowsTheServerTextAndKeepsSignedOut() {
        answer = "{\"error\":\"invalid_client\",\"error_description\":\"Username or password is incorrect\"}";
        try {
            VKAuth.authorize("me", "bad");
            fail();
        } catch (IOException e) {
            assertEquals("Username or password is incorrect", e.getMessage());
        }
        assertFalse(AuthSession.getCurrent().isLoggedIn());
    }
}
