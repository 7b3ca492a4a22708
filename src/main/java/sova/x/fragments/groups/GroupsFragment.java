package sova.x.fragments.groups;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import sova.x.R;
import sova.x.auth.AuthSession;
import sova.x.fragments.VKTabbedFragment;

/**
 * A user's communities: all, events and, for the signed-in user, the ones they manage. The user is
 * argument "user_id" (default: the signed-in user).
 */
public class GroupsFragment extends VKTabbedFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		int userId = getArguments() != null ? getArguments().getInt("user_id", AuthSession.getCurrent().getUid()) : AuthSession.getCurrent().getUid();
		Bundle args = new Bundle();
		args.putInt("user_id", userId);
		ArrayList fragments = new ArrayList<>();
		ArrayList titles = new ArrayList<>();
		AllGroupsFragment all = new AllGroupsFragment();
		all.setArguments(args);
		fragments.add(all);
		titles.add(getString(R.string.groups));
		EventsFragment events = new EventsFragment();
		events.setArguments(new Bundle(args));
		fragments.add(events);
		titles.add(getString(R.string.groups_events));
		if (AuthSession.isCurrentUser(userId)) {
			AdminedGroupsFragment admined = new AdminedGroupsFragment();
			admined.setArguments(new Bundle());
			fragments.add(admined);
			titles.add(getString(R.string.groups_managed));
		}
		a(fragments, titles);
		g(R.string.groups);
	}
}
