/*
 * Builds the tabs of a group's members screen when attached: all members always comes first and
 * managers always last. Invitations are added when "type" is not 2, and requests when "access" is
 * 1. Every tab gets the group id. All tabs but the first also get "no_autoload" true, through a
 * copy of the base bundle, so the all-members tab's bundle never has that flag.
 */
package sova.x.fragments.groupadmin;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import me.brasavel.appkit.fragments.TabbedFragment;

import sova.x.R;

public class MembersFragment extends TabbedFragment{
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Bundle args=new Bundle();
		args.putInt("id", getArguments().getInt("id"));
		Bundle args1=new Bundle(args);
		args1.putBoolean("no_autoload", true);
		AllMembersFragment members=new AllMembersFragment();
		members.setArguments(args);
		ArrayList fragments=new ArrayList<>();
		ArrayList titles=new ArrayList<>();
		fragments.add(members);
		titles.add(getString(R.string.group_all_members));
		if(getArguments().getInt("type") != 2) {
			InvitationsFragment invNfr = new InvitationsFragment();
			invNfr.setArguments(args1);
			fragments.add(invNfr);
			titles.add(getString(R.string.groups_invitations));
		}
		if(getArguments().getInt("access") == 1){
			RequestsFragment reqFr=new RequestsFragment();
			reqFr.setArguments(args1);
			fragments.add(reqFr);
			titles.add(getString(R.string.friend_requests));
		}
		ManagersFragment managers=new ManagersFragment();
		managers.setArguments(args1);
		fragments.add(managers);
		titles.add(getString(R.string.group_managers));
		setTabs(fragments, titles);
		if(!getArguments().getBoolean("_split"))
			setTitle(R.string.group_members);
	}
}
