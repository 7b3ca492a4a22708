/*
 * Shows a group's managers as an admin user list, loaded page by page with GroupsGetManagers for
 * the group id in the "id" argument, and keeps that list in step with local broadcasts. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly as long as
 * the fragment. A broadcast is applied only when its group_id matches that argument, and each
 * applied change is redrawn through updateList(). loadPage turns each manager's raw role into a
 * display label before passing the page on, and tapping a row opens ManagerEditFragment with the
 * group id and the tapped profile.
 */
package sova.x.fragments.groupadmin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.api.groups.GroupsGetManagers;
import sova.x.data.BroadcastActions;
import sova.x.data.VKList;
import sova.ui.holder.UserHolder;

public class ManagersFragment extends AbsAdminUserListFragment {

	/**
	 * Edits data in place for three actions: an added manager goes to the top, a changed one
	 * replaces the entry with the same uid, and a removed one is dropped by uid.
	 */
	private BroadcastReceiver managerReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Broadcasts are dropped while loaded is false.
			if(!loaded)
				return;
			if(BroadcastActions.MANAGER_ADDED.equals(intent.getAction())){
				// group_id defaults to 0 when the extra is missing, so such a broadcast matches
				// only a fragment whose "id" argument is also 0 or absent.
				if(intent.getIntExtra( "group_id",0) == getArguments().getInt("id")) {
					UserProfile _m = intent.getParcelableExtra("profile");
					// Index 0 puts a new manager first, whatever their role, until the next full
					// load.
					data.add(0, _m);
					updateList();
				}
			}else if(BroadcastActions.MANAGER_CHANGED.equals(intent.getAction())){
				if(intent.getIntExtra("group_id", 0) == getArguments().getInt("id")){
					UserProfile m=intent.getParcelableExtra("profile");
					// The enhanced for loop gives no index, so i tracks it. If no uid matches,
					// nothing is replaced, but updateList() still runs.
					int i=0;
					for(UserProfile um:data){
						if(um.uid== m.uid){
							data.set(i, m);
							break;
						}
						i++;
					}
					updateList();
				}
			}else if(BroadcastActions.MANAGER_REMOVED.equals(intent.getAction())){
				if(intent.getIntExtra("group_id", 0) == getArguments().getInt("id")){
					// user_id defaults to 0, so a broadcast without it removes nothing unless some
					// uid is 0.
					int id=intent.getIntExtra("user_id",0);
					// Removing from data inside its own for-each works only because the loop breaks
					// right after. Going on would throw ConcurrentModificationException. Only the
					// first matching uid is removed.
					for(UserProfile m:data){
						if(m.uid == id){
							data.remove(m);
							break;
						}
					}
					updateList();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three actions share one filter, so a single receiver gets them and dispatches on
		// getAction().
		IntentFilter filter=new IntentFilter();
		filter.addAction(BroadcastActions.MANAGER_ADDED);
		filter.addAction(BroadcastActions.MANAGER_CHANGED);
		filter.addAction(BroadcastActions.MANAGER_REMOVED);
		LocalBroadcastManager.getInstance(VKApplication.appContext).registerReceiver(managerReceiver, filter);
		setTitle(R.string.group_managers);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would keep getting
		// broadcasts for a destroyed fragment.
		LocalBroadcastManager.getInstance(VKApplication.appContext).unregisterReceiver(managerReceiver);
	}


	@Override
	public final void onUserClick(View v, UserProfile item) {
		Bundle args=new Bundle();
		// The edit screen gets the group id under the same "id" key this fragment reads.
		args.putInt("id", getArguments().getInt("id"));
		args.putParcelable("profile", item);
		ManagerEditFragment.open(args, getActivity());
	}

	@Override
	protected final UserHolder<UserProfile> createViewHolder(ViewGroup parent) {
		return new ManagerItemHolder(this, parent);
	}

	@Override
	protected final void loadPage(int offset, int count) {
		ApiRequest2<VKList<UserProfile>> req=new GroupsGetManagers(getArguments().getInt("id"), offset, count).setCallback(new UserListCallback<UserProfile>(this){
			@Override
			public void onResult(VKList<UserProfile> vkList) {
				for(UserProfile item:vkList){
					// Known roles map to localized labels, and any other role text is shown as it
					// came, e.g. role "foo" gives info "foo".
					String role=item.extra.getString("role");
					switch(role){
					case "creator":
						item.info= getString(R.string.group_level_creator);
					break;
					case "administrator":
						item.info= getString(R.string.group_level_admin);
					break;
					case "moderator":
						item.info= getString(R.string.group_level_moderator);
					break;
					case "editor":
						item.info= getString(R.string.group_level_editor);
					break;
					default:
						item.info=item.extra.getString("role");
					break;
					}
				}
				// super.onResult runs after the loop, so the page reaches the list with every info
				// label already set.
				super.onResult(vkList);
			}
		});
		getActivity();
		req.exec();
	}

	/**
	 * Only picks the row layout; all other row behaviour comes from AbsUserItemHolder.
	 */
	private static final class ManagerItemHolder extends AbsUserItemHolder<UserProfile>{
		protected ManagerItemHolder(AbsAdminUserListFragment p, ViewGroup parent){
			super(p, parent, R.layout.groupadmin_user_item_edit);
		}
	}
}
