package sova.x.fragments.groupadmin;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.profile.base.BaseProfileFragment;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.UserProfile;
import sova.x.fragments.VKRecyclerFragment;
import sova.ui.holder.UserHolder;

/**
 * A community admin's list (people or links) of the community in the "id" argument, 50 a page; each
 * row is the screen's createViewHolder. A tap opens the row's link, its action button does the same
 * unless the screen has a menu for it.
 */
public abstract class AbsAdminUserListFragment extends VKRecyclerFragment<UserProfile> {
	private Adapter adapter;

	public AbsAdminUserListFragment() {
		super(50);
	}

	protected abstract UserHolder<UserProfile> createViewHolder(ViewGroup parent);

	public void onUserClick(View v, UserProfile item) {
		openLink(item);
	}

	public void showItemMenu(View v, UserProfile item) {
		onUserClick(v, item);
	}

	/** Opens the person's profile. */
	public void openLink(UserProfile item) {
		new BaseProfileFragment.ProfileArgs(item.uid).open(getActivity());
	}

	@Override
	protected RecyclerView.Adapter getRecyclerAdapter() {
		if (adapter == null) {
			adapter = new Adapter();
		}
		return adapter;
	}

	private final class Adapter extends UsableRecyclerView.Adapter<UserHolder<UserProfile>> {
		@Override
		public UserHolder<UserProfile> onCreateViewHolder(ViewGroup parent, int viewType) {
			return AbsAdminUserListFragment.this.createViewHolder(parent);
		}

		@Override
		public void onBindViewHolder(UserHolder<UserProfile> holder, int position) {
			holder.setItem(data.get(position));
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public String getImageURL(int position, int image) {
			return data.get(position).photo;
		}

		@Override
		public int getImageCountForItem(int position) {
			return 1;
		}
	}
}
