/*
 * Runs a friends page built on PostingAttachFragment inside PostingAttachActivity and checks that
 * it lists the user's items from friends.get. FriendsPage supplies the base class's two loaders,
 * one for the user's own items and one for search results, plus a holder that shows each user's
 * full name. startWithTwoFriends is shared with the mention page test: it answers friends.get,
 * starts the activity, and polls until the list holds both friends.
 */
package com.vk.newsfeed.posting.attachments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.api.friends.FriendsGetRequest;
import com.vk.api.friends.SearchFriendsRequest;
import com.vk.common.VkPaginationList;
import com.vk.lists.Paginator;
import com.vk.newsfeed.posting.attachments.base.PostingAttachFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.Observable;
import sova.api.LocalApiServer;
import sova.ui.holder.BaseHolder;
import sova.x.R;
import sova.x.TestViews;
import sova.x.UserProfile;

/** An attachment page built on PostingAttachFragment shows the user's own items, page by page, in its list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingAttachFragmentTest {

	private LocalApiServer api;

	public static class FriendsPage extends PostingAttachFragment<UserProfile, FriendsPage.Holder> {
		@Override
		@SuppressWarnings("unchecked")
		protected Observable<VkPaginationList<UserProfile>> loadUserItems(int page, Paginator paginator) {
			// Passes the base class's page value and 50 to the request; the first load is checked
			// below to send offset 0. The raw cast lets the request's observable be returned as
			// one of VkPaginationList<UserProfile>.
			return (Observable) new FriendsGetRequest(page, 50).toObservable();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Observable<VkPaginationList<UserProfile>> loadSearchItems(int page, Paginator paginator) {
			// Search uses the current query and keeps only the profiles from each answer.
			return (Observable) new SearchFriendsRequest(getSearchQuery(), page, 50).toObservable().map(r -> r.getProfiles());
		}

		@Override
		public Holder createItemHolder(ViewGroup parent, int viewType) {
			return new Holder(parent);
		}

		static class Holder extends BaseHolder<UserProfile> {
			Holder(ViewGroup parent) {
				super(parent.getContext(), R.layout.holder_user_and_group, parent);
			}

			@Override
			public void bind(UserProfile item) {
				((TextView) itemView.findViewById(R.id.holder_user_and_group_name_text)).setText(item.fullName);
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
	}

	/** Answers friends.get with two friends, starts PostingAttachActivity on the page and waits until its list holds both. */
	static Activity startWithTwoFriends(LocalApiServer api, Class<? extends Fragment> page) throws Exception {
		// Answers with two friends, ids 5 and 6, and a count of 2, which is the item count the
		// wait below looks for.
		api.answer("/method/friends.get", "{\"response\":{\"count\":2,\"items\":[{\"id\":5,\"first_name\":\"Anna\",\"last_name\":\"Owl\"},"
				+ "{\"id\":6,\"first_name\":\"Boris\",\"last_name\":\"Rain\"}]}}");
		Intent intent = PostingAttachActivity.Companion.intent(RuntimeEnvironment.getApplication(), page, null);
		Activity activity = Robolectric.buildActivity(PostingAttachActivity.class, intent).setup().visible().get();
		RecyclerView list = null;
		// Runs up to 100 rounds of 50 ms. On early rounds the list may not exist yet, so it is
		// looked up again each time. If time runs out, the activity is returned anyway and the
		// callers' assertions fail.
		for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() < 2); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			list = TestViews.findList(activity.getWindow().getDecorView());
		}
		return activity;
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void listsTheUsersOwnItems() throws Exception {
		RecyclerView list = TestViews.findList(startWithTwoFriends(api, FriendsPage.class).getWindow().getDecorView());
		assertEquals("0", api.lastForm("/method/friends.get").get("offset"));
		assertEquals(2, list.getAdapter().getItemCount());
		// Measuring and laying the list out at 480 by 800 gives it a size, so it creates holders
		// and position 1 has a view.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Position 1 is the second friend; the holder shows the full name built from the first and
		// last names.
		assertEquals("Boris Rain", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.holder_user_and_group_name_text)).getText().toString());
	}
}
