package sova.x.fragments.groupadmin;

import android.view.ViewGroup;

import sova.x.UserProfile;
import sova.x.callbacks.ItemClickListener;
import sova.ui.holder.UserHolder;

/**
 * A row of an admin list: name, photo and the info line; a tap goes to the screen's onUserClick, the
 * action button (@id/action) to its showItemMenu.
 */
public abstract class AbsUserItemHolder<T extends UserProfile> extends UserHolder<T> {

	protected AbsUserItemHolder(final AbsAdminUserListFragment fragment, ViewGroup parent, int layout) {
		super(parent, layout, true, false, true);
		setItemClickListener(new ItemClickListener<UserProfile>() {
			@Override
			public void onItemClick(UserProfile item) {
				fragment.onUserClick(itemView, item);
			}
		});
		setActionClickListener(new ItemClickListener<UserProfile>() {
			@Override
			public void onItemClick(UserProfile item) {
				fragment.showItemMenu(actionView, item);
			}
		});
	}

	@Override
	public void bind(T item) {
		super.bind(item);
		if (subtitleView != null) {
			subtitleView.setText(item.info);
		}
	}
}
