/*
 * Runs PostLoginTasks with a server whose answer is a single user. It polls for up to about 5 s
 * until the current AuthSession's name reads "Ann Lee", made from first_name and last_name. It
 * then checks that photo_100 was stored as the session photo and that a users.get request was
 * recorded.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import sova.x.auth.AuthSession;

import sova.api.LocalApiServer;

/**
 * After a sign-in the signed-in user's name and photo come from users.get into the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostLoginTasksTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/", "{\"response\":[{\"id\":42,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_100\":\"http://127.0.0.1:1/a.jpg\"}]}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void storesSignedInUsersNameAndPhoto() throws Exception {
		PostLoginTasks.run();
		// The name arrives asynchronously, so the loop sleeps 50 ms and idles the main looper
		// until it appears or 100 tries pass.
		for (int i = 0; i < 100 && !"Ann Lee".equals(AuthSession.getCurrent().getName()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Ann Lee", AuthSession.getCurrent().getName());
		assertEquals("http://127.0.0.1:1/a.jpg", AuthSession.getCurrent().getPhoto());
		assertFalse(api.forms("/method/users.get").isEmpty());
	}
}
