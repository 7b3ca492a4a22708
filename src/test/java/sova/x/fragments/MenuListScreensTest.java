package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import sova.x.auth.AuthSession;
import sova.x.fragments.fave.FaveFragment;
import sova.x.fragments.friends.FriendsFragment;

/**
 * The menu's list screens show what their request returns: friends (friends.get), bookmarked people (fave.getUsers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuListScreensTest {

	private HttpServer server;
	private volatile String path;

	@Before
	public void setUp() throws Exception {
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			byte[] out = ("{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
					+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}").getBytes(StandardCharsets.UTF_8);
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
	public void friendsScreenListsFriendsGet() throws Exception {
		assertListShown(new FriendsFragment(), "/method/friends.get");
	}

	@Test
	public void faveScreenListsFaveGetUsers() throws Exception {
		assertListShown(new FaveFragment(), "/method/fave.getUsers");
	}

	private void assertListShown(android.app.Fragment fragment, String method) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		RecyclerView list = findList(fragment.getView());
		for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < 2 || list.getVisibility() != View.VISIBLE); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(path.endsWith(method));
		assertEquals(View.VISIBLE, list.getVisibility());
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
		assertEquals("Ann Lee", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("Bob Ray", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).getText().toString());
	}

	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
