/*
 * Lists the groups the current user administers at or above a required level, read from the Groups
 * store, and either opens a group's profile or, in select mode, returns the chosen group as the
 * activity result. AdminedGroupsBuilder writes the level and the select flag into the arguments
 * that onCreate reads. A receiver registered in onCreate and removed in onDestroy reloads the list
 * when a group list change is broadcast.
 */
package sova.x.fragments.groups;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.navigation.FragmentLauncher;
import com.vk.profile.base.BaseProfileFragment;

import java.util.ArrayList;

import sova.x.R;
import sova.x.VKApplication;
import sova.api.Group;
import sova.x.callbacks.ItemClickListener;
import sova.x.data.Groups;
import sova.x.fragments.base.GridFragment;
import sova.ui.holder.GroupViewHolder;

public class AdminedGroupsFragment extends GridFragment<Group> {
	/**
	 * Used when the "required_level" argument is absent; the builder's no-argument constructor
	 * also passes 1.
	 */
	int requiredLevel = 1;
	boolean selectMode;

	public AdminedGroupsFragment(){
		super(Integer.MAX_VALUE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pull to refresh is turned off here, so onRefresh runs only if something else calls it.
		setSwipeRefreshEnabled(false);
		selectMode=getArguments().getBoolean("select");
		requiredLevel=getArguments().getInt("required_level", requiredLevel);
		IntentFilter filter=new IntentFilter();
		filter.addAction("sova.x.GROUP_LIST_CHANGED");
		// Registered on the application context with a permission, so only senders holding it
		// reach the receiver; it outlives the view until onDestroy.
		VKApplication.appContext.registerReceiver(groupListReceiver, filter, "sova.x.permission.ACCESS_DATA", null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.groups);
		startLoading();
	}

	@Override
	protected final void loadPage(int offset, int count) {
		// offset and count are ignored: every matching group is read from Groups and delivered in
		// one call.
		ArrayList<Group> groups=new ArrayList<Group>();
		Groups.getAdminedGroups(groups, requiredLevel);
		onDataLoaded(groups, false);
	}

	@Override
	public void onRefresh() {
		Groups.reload(true);
	}

	@Override
	protected final ItemAdapter<?> createAdapter() {
		return new AdminedGroupsAdapter();
	}

	@Override
	protected final int getSpanCount() {
		// Tablets show two columns, other devices one.
		return isTablet ? 2 : 1;
	}

	private BroadcastReceiver groupListReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the fragment is not attached are ignored.
			if(!isAdded()) return;
			if(intent.getAction().equals("sova.x.GROUP_LIST_CHANGED"))
				doLoadData();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered; such errors are swallowed
		// so onDestroy finishes.
		try{
			VKApplication.appContext.unregisterReceiver(groupListReceiver);
		}catch(Exception ignored){}
	}

	public static final class AdminedGroupsBuilder extends FragmentLauncher{

		public AdminedGroupsBuilder(){
			this(1);
		}

		public AdminedGroupsBuilder(int requiredLevel){
			super(AdminedGroupsFragment.class);
			args.putInt("required_level", requiredLevel);
		}

		public final AdminedGroupsBuilder setSelectMode(boolean selectMode){
			args.putBoolean("select", selectMode);
			return this;
		}
	}

	private final class AdminedGroupsAdapter extends ItemAdapter<GroupViewHolder> {
		@Override
		public final String getImageURL(int position, int image) {
			Group group = data.get(position);
			return group.photo;
		}

		@Override
		public final GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new GroupViewHolder(parent).setClickCallback(clickListener);
		}

		@Override
		public final int getImageCountForItem(int position) {
			return 1;
		}

		private ItemClickListener<Group> clickListener=new ItemClickListener<Group>() {
			@Override
			public final void onItemClick(Group group) {
				if(selectMode){
					Intent intent=new Intent();
					// The result carries the negated group id under "gid", with name, photo and
					// type.
					intent.putExtra("gid", -group.id);
					intent.putExtra("name", group.name);
					intent.putExtra("photo", group.photo);
					intent.putExtra("type", group.type);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}else
					new BaseProfileFragment.ProfileArgs(-group.id).open(getActivity());
			}
		};
	}
}
