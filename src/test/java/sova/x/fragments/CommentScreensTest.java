package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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

import java.util.function.BooleanSupplier;

import sova.api.LocalApiServer;
import sova.x.auth.AuthSession;
import sova.x.fragments.discussions.BoardTopicViewFragment;

/** A post and a board topic show their comments, each under its author's name (a user's or a community's). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentScreensTest {

	private static final String COMMENTS = "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"from_id\":2,\"text\":\"hi\"},"
			+ "{\"id\":2,\"from_id\":-5,\"text\":\"news\"}],\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}],"
			+ "\"groups\":[{\"id\":5,\"name\":\"Owls\"}]}}";
	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		api = new LocalApiServer();
		AuthSession.setSettings(new AuthSettings().setUserId(42).setAccessToken("t1"));
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void postWithoutTextFetchesItAndListsComments() throws Exception {
		api.answer("/method/wall.getById", "{\"response\":[{\"id\":9,\"owner_id\":2,\"text\":\"Hello\"}]}");
		api.answer("/method/wall.getComments", COMMENTS);
		Bundle args = new Bundle();
		args.putInt("owner_id", 2);
		args.putInt("post_id", 9);
		LinearLayout content = (LinearLayout) show(new PostViewFragment(), args).getChildAt(0);
		LinearLayout comments = (LinearLayout) content.getChildAt(1);
		TextView text = (TextView) content.getChildAt(0);
		waitFor(() -> comments.getChildCount() == 2 && text.length() > 0);
		assertEquals("Hello", text.getText().toString());
		assertComments(comments);
	}

	@Test
	public void boardTopicListsItsComments() throws Exception {
		api.answer("/method/board.getComments", COMMENTS);
		Bundle args = new Bundle();
		args.putInt("group_id", 5);
		args.putInt("topic_id", 7);
		LinearLayout comments = (LinearLayout) show(new BoardTopicViewFragment(), args).getChildAt(0);
		waitFor(() -> comments.getChildCount() == 2);
		assertEquals("5", api.lastForm("/method/board.getComments").get("group_id"));
		assertComments(comments);
	}

	private static void assertComments(LinearLayout comments) {
		assertEquals(2, comments.getChildCount());
		assertEquals("Ann Lee: hi", ((TextView) comments.getChildAt(0)).getText().toString());
		assertEquals("Owls: news", ((TextView) comments.getChildAt(1)).getText().toString());
	}

	private static ScrollView show(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return find(fragment.getView());
	}

	private static ScrollView find(View view) {
		if (view instanceof ScrollView) {
			return (ScrollView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ScrollView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier shown) throws InterruptedException {
		for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
