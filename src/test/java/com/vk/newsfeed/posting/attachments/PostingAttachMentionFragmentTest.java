/*
 * Reuses PostingAttachFragmentTest.startWithTwoFriends to open the mention page with two friends.
 * It then taps the second row and checks that the activity finishes with that friend as its
 * result. The API is prepared in setUp and stopped in tearDown, so each test gets its own server.
 */
package com.vk.newsfeed.posting.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.vk.newsfeed.posting.attachments.mention.PostingAttachMentionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.UserProfile;

/** The post editor's mention page lists the user's friends; a tapped friend goes back to the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingAttachMentionFragmentTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void aTappedFriendIsTheResult() throws Exception {
		Activity activity = PostingAttachFragmentTest.startWithTwoFriends(api, PostingAttachMentionFragment.class);
		RecyclerView list = findList(activity.getWindow().getDecorView());
		// The page must have sent friends.get; the answer it got is the one the helper registered.
		assertFalse(api.forms("/method/friends.get").isEmpty());
		// Layout gives the list a size, so the row at position 1 has a view to click.
		sova.x.JobRun.layout(list);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent carries the picked profile under the user extra: id 6 and full name
		// Boris Rain, the second friend in the answer.
		UserProfile picked = shadowOf(activity).getResultIntent().getParcelableExtra("user");
		assertEquals(6, picked.uid);
		assertEquals("Boris Rain", picked.fullName);
	}
}
