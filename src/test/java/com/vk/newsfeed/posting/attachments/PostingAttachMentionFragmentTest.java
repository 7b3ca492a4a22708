package com.vk.newsfeed.posting.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.newsfeed.posting.attachments.mention.PostingAttachMentionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		api.answer("/method/friends.get", "{\"response\":{\"count\":2,\"items\":[{\"id\":5,\"first_name\":\"Anna\",\"last_name\":\"Owl\"},"
				+ "{\"id\":6,\"first_name\":\"Boris\",\"last_name\":\"Rain\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void aTappedFriendIsTheResult() throws Exception {
		Intent intent = PostingAttachActivity.Companion.intent(RuntimeEnvironment.getApplication(), PostingAttachMentionFragment.class, null);
		Activity activity = Robolectric.buildActivity(PostingAttachActivity.class, intent).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		RecyclerView list = null;
		for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() < 2); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			list = findList(root);
		}
		assertFalse(api.forms("/method/friends.get").isEmpty());
		sova.x.JobRun.layout(list);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		UserProfile picked = shadowOf(activity).getResultIntent().getParcelableExtra("user");
		assertEquals(6, picked.uid);
		assertEquals("Boris Rain", picked.fullName);
	}
}
