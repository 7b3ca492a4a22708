package sova.x.fragments.userlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.auth.AuthSession;

/**
 * The game's request screen lists the friends the server names as requestable for that game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SendRequestToGameFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		api = new LocalApiServer();
		api.answer("/method/apps.getFriendsList", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
		AuthSession.setSettings(new AuthSettings().setUserId(42).setAccessToken("t1"));
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsRequestableFriendsOfTheGame() throws Exception {
		SendRequestToGameFragment fragment = new SendRequestToGameFragment();
		Bundle args = new Bundle();
		args.putInt("appId", 77);
		fragment.setArguments(args);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		RecyclerView list = findList(fragment.getView());
		for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Map<String, String> form = api.lastForm();
		assertEquals("77", form.get("app_id"));
		assertEquals("request", form.get("type"));
		assertEquals(2, list.getAdapter().getItemCount());
	}

	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView r = findList(((ViewGroup) view).getChildAt(i));
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
