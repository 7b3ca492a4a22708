package sova.x.fragments.groupadmin;

import android.view.ViewGroup;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.UserListCallback;
import sova.api.groups.GetInvitedUsers;
import sova.ui.holder.UserHolder;

/** The people invited to the community in the "id" argument, 50 a page; a tap opens a profile. */
public class InvitationsFragment extends AbsAdminUserListFragment {

	public InvitationsFragment() {
		setEmptyText(R.string.groups_no_invitations);
	}

	@Override
	protected void loadPage(int offset, int count) {
		currentRequest = new GetInvitedUsers(getArguments().getInt("id"), offset, count).setCallback(new UserListCallback<UserProfile>(this)).exec();
	}

	@Override
	protected UserHolder<UserProfile> createViewHolder(ViewGroup parent) {
		return UserHolder.createDefault(parent);
	}
}
