package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import sova.x.auth.AuthSession;

/**
 * Signs in through the sign-in screen against a local server that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthActivityTest {

	private HttpServer server;
	private volatile String body;

	@Before
	public void setUp() throws Exception {
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", exchange -> {
			body = read(exchange.getRequestBody());
			byte[] out = (body.contains("password=secret")
					? "{\"access_token\":\"t1\",\"user_id\":42,\"secret\":\"s1\"}"
					: "{\"error\":\"invalid_client\",\"error_description\":\"Wrong login or password\"}").getBytes(StandardCharsets.UTF_8);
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
	public void signInStoresSessionAndReturnsOk() throws Exception {
		ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
		AuthActivity a = c.get();
		submit(a, "user@example.org", "secret");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(AuthSession.getCurrent().isLoggedIn());
		assertEquals(42, AuthSession.getCurrent().getUserId());
		assertTrue(body.contains("username=user%40example.org"));
	}

	@Test
	public void refusedSignInShowsErrorAndStays() throws Exception {
		ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
		AuthActivity a = c.get();
		submit(a, "user@example.org", "wrong");
		assertFalse(a.isFinishing());
		TextView error = a.findViewById(R.id.auth_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Wrong login or password", error.getText().toString());
		assertTrue(a.findViewById(R.id.auth_sign_in).isEnabled());
		assertFalse(AuthSession.getCurrent().isLoggedIn());
	}

	private static void submit(AuthActivity a, String login, String password) throws Exception {
		((EditText) a.findViewById(R.id.auth_login)).setText(login);
		((EditText) a.findViewById(R.id.auth_password)).setText(password);
		a.findViewById(R.id.auth_sign_in).performClick();
		for (int i = 0; i < 100 && !a.isFinishing() && !a.findViewById(R.id.auth_sign_in).isEnabled(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toString("UTF-8");
	}
}
