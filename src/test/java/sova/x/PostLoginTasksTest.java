package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import sova.x.auth.AuthSession;

/**
 * After a sign-in the signed-in user's name and photo come from users.get into the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostLoginTasksTest {

	private HttpServer server;
	private volatile String path;

	@Before
	public void setUp() throws Exception {
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			byte[] out = "{\"response\":[{\"id\":42,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_100\":\"http://127.0.0.1:1/a.jpg\"}]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext).edit()
				.putString("apiHost", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		AuthSession.setSettings(new AuthSettings().setUserId(42).setAccessToken("t1"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void storesSignedInUsersNameAndPhoto() throws Exception {
		PostLoginTasks.run();
		for (int i = 0; i < 100 && !"Ann Lee".equals(AuthSession.getCurrent().getName()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Ann Lee", AuthSession.getCurrent().getName());
		assertEquals("http://127.0.0.1:1/a.jpg", AuthSession.getCurrent().getPhoto());
		assertTrue(path.endsWith("/method/users.get"));
	}
}
