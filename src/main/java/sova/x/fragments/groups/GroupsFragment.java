/*
 * Sets up tabs for a user's communities when the fragment attaches: an all tab and an events tab,
 * both given the user id. A managed tab and a create-community menu are added only when that user
 * is the signed-in one. In that case the all and events tabs are also filled from the local Groups
 * store, with the events tab getting only groups of the event type. Setup runs in onAttach, so
 * arguments and string resources are read while the fragment is attached.
 */
package sova.x.fragments.groups;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import sova.api.Group;
import sova.x.CreateGroupDialog;
import sova.x.R;
import sova.x.auth.AuthSession;
import sova.x.data.Groups;
import sova.x.fragments.VKTabbedFragment;

/**
 * A user's communities: all, events and, for the signed-in user, the ones they manage and a menu item that creates
 * one (CreateGroupDialog). The user is argument "user_id" (default: the signed-in user).
 */
public class GroupsFragment extends VKTabbedFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If there are no arguments, or no "user_id" key, the id falls back to the signed-in
		// user's id.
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
		// The events tab gets its own copy of the bundle, so the two tabs don't share one Bundle
		// object.
		events.setArguments(new Bundle(args));
		fragments.add(events);
		titles.add(getString(R.string.groups_events));
		if (AuthSession.isCurrentUser(userId)) {
			AdminedGroupsFragment admined = new AdminedGroupsFragment();
			// The managed tab gets an empty bundle with no user id.
			admined.setArguments(new Bundle());
			fragments.add(admined);
			titles.add(getString(R.string.groups_managed));
			// The load starts before the tabs are set, and its results reach the tab fragments
			// later through the callback.
			showGroups(all, events);
			setHasOptionsMenu(true);
		}
		setTabs(fragments, titles);
		setTitle(R.string.groups);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, R.id.create, 0, R.string.action_create_group);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.create) {
			new CreateGroupDialog().show(getFragmentManager(), "create_group");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The all and events tabs show only what they are handed: the signed-in user's communities from the Groups store. */
	private static void showGroups(final AllGroupsFragment all, final EventsFragment events) {
		Groups.load(0, new Groups.GroupsCallback() {
			@Override
			public void onLoaded(@NonNull final List<Group> groups) {
				// Posting to a Handler on the main looper makes the tab updates run on the UI
				// thread, whatever thread calls onLoaded.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ArrayList<Group> eventList = new ArrayList<>();
						for (Group group : groups) {
							if (group.type == Group.TYPE_EVENT) {
								eventList.add(group);
							}
						}
						// The all tab gets its own copy of the whole list, and the events tab gets
						// the filtered subset; for example, 5 groups of which 2 are events give 5
						// and 2.
						all.showGroups(new ArrayList<>(groups));
						events.showEvents(eventList);
					}
				});
			}

			// When the load fails, nothing is handed to either tab here.
			@Override
			public void onFailed() {
			}
		});
	}
}
