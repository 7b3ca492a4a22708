/*
 * Lists pending join requests for the group in the "id" argument as friend-request style cards
 * with accept and decline buttons. loadPage fetches plain profiles with GetRequests, wraps each in
 * a RequestUserProfile with empty message and description, keeps the server total and hands the
 * page to onDataLoaded. The adapter reads the shared data list. Accepting sends
 * GroupsApproveRequest and declining sends RemoveGroupUser; either way the row is removed at once,
 * without waiting for the request's result.
 */
package sova.x.fragments.groupadmin;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.profile.base.BaseProfileFragment;
import com.vk.stats.StatsSectionNames;

import org.json.JSONObject;

import java.lang.reflect.Method;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.RequestUserProfile;
import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.groups.GetRequests;
import sova.api.groups.GroupsApproveRequest;
import sova.api.groups.RemoveGroupUser;
import sova.x.data.VKList;
import sova.x.fragments.CardRecyclerFragment;
import sova.x.callbacks.AcceptListener;
import sova.x.callbacks.ItemClickListener;
import sova.ui.holder.FriendRequestHolder;
import sova.x.ui.recyclerview.ItemFlagsProvider;

public class RequestsFragment extends CardRecyclerFragment<RequestUserProfile> {
	private RequestsAdapter adapter;

	public RequestsFragment() {
		super(50);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setTitle(R.string.friend_requests);
		startLoading();
	}

	@Override
	protected final void loadPage(int offset, int count) {
		ApiRequest2<VKList<UserProfile>> req=new GetRequests(getArguments().getInt("id"), offset, count).setCallback(new ResultListener(){
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(Object obj){
				// The listener gets a plain Object, so the list is cast raw; this is why the
				// unchecked warning is suppressed.
				VKList<UserProfile> plainList=(VKList)obj;
				VKList<RequestUserProfile> list=new VKList<>();
				// The loop copies only items, so the server's total count is carried over
				// separately.
				list.setTotal(plainList.getTotal());
				for(UserProfile profile:plainList){
					RequestUserProfile rp=new RequestUserProfile(profile);
					rp.message = "";
					rp.description = "";
					list.add(rp);
				}
				RequestsFragment.this.onDataLoaded(list);
			}

			@Override
			public void onError(ApiRequest2.ApiError err){
				// Errors go to the fragment's own onError rather than being handled here.
				RequestsFragment.this.onError(err);
			}
		});
		getActivity();
		req.exec();
	}

	@Override
	protected final RecyclerView.Adapter getRecyclerAdapter() {
		// Created once on first use and then reused, so every call returns the same adapter.
		if (adapter == null) {
			adapter = new RequestsAdapter();
		}
		return adapter;
	}

	private final class RequestHolder extends FriendRequestHolder {

		public RequestHolder(@NonNull ViewGroup parent) {
			// Reuses the friend-request card, tagged with the group-requests stats section, and
			// relabels its buttons as accept member and decline.
			super(parent, StatsSectionNames.groupRequests);
			((TextView)itemView.findViewById(R.id.positive)).setText(R.string.group_accept_member);
			((TextView)itemView.findViewById(R.id.negative)).setText(R.string.group_inv_decline);
		}

	}

	final class RequestsAdapter extends UsableRecyclerView.Adapter implements ItemFlagsProvider{

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((FriendRequestHolder)holder).setItem(data.get(position));
		}

		@Override
		public int getItemCount(){
			return data.size();
		}

		@Override
		public String getImageURL(int position, int size){
			// The profile photo is the single image per row that getImageCountForItem reports.
			return data.get(position).photo;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RequestHolder(parent)
					.withListeners(new ItemClickListener() {
						@Override
						public void onItemClick(Object item) {
							UserProfile profile = (UserProfile) item;
							// Tapping a card opens the requester's profile by uid.
							new BaseProfileFragment.ProfileArgs(profile.uid).open(RequestsFragment.this.getActivity());
						}
					}, new AcceptListener() {
						@Override
						public void onAccept(Object item, Object decision, int position) {
							RequestUserProfile profile = (RequestUserProfile) item;
							// decision is a Boolean: true approves the request, false removes the
							// user from the group.
							Boolean accepted = (Boolean) decision;
							int userId = profile.uid;
							if (accepted) {
								new GroupsApproveRequest(getArguments().getInt("id"), userId).exec();
							} else {
								new RemoveGroupUser(getArguments().getInt("id"), userId).exec();
							}
							// data is shrunk before notifyItemRemoved, so getItemCount already
							// matches when the list redraws.
							data.remove(profile);
							notifyItemRemoved(position);
						}
					});
		}

		@Override
		public int getItemFlags(int position){
			return 6;
		}

		@Override
		public int getImageCountForItem(int position){
			return 1;
		}
	}
}
