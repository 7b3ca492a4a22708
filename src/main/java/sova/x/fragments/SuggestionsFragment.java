/*
 * Shows a dialog list of profiles, each row with a subscribe toggle, and leaves three things to
 * subclasses: loading, the title and what a row click does. Subclasses fill the shared profiles
 * list and then call refreshList, or call showError if the load fails. Loading starts in onCreate,
 * before any view exists, so results can arrive before the view is built, while it is shown, or
 * after it is destroyed. That is why view fields are null-checked and why firstLoad decides
 * whether the spinner or the list is visible. toggleSubscription changes a row's requestStatus at
 * once and puts it back if the API call fails.
 */
package sova.x.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;

import sova.x.Density;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.ViewUtils;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.ui.ErrorView;
import sova.x.ui.Typefaces;
import sova.app.ui.posts.FriendRequest;

@Deprecated
public abstract class SuggestionsFragment extends DialogFragment
{
	protected ListView listView;
	protected ProgressBar progressBar;
	private View rootView;
	private BaseAdapter adapter;
	private ErrorView errorView;
	protected ArrayList<UserProfile> profiles=new ArrayList<>();
	/**
	 * Stays true until a refresh finds at least one row; after that, refreshList and onCreateView
	 * leave visibility alone.
	 */
	private boolean firstLoad=true;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Runs once per fragment instance rather than once per view, so a recreated view reuses
		// the profiles already loaded.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		FrameLayout root=new FrameLayout(getActivity());
		listView=new ListView(getActivity());
		String title=getTitle();
		if(title!=null){
			TextView headerView=new TextView(getActivity());
			headerView.setTextColor(0xFF797C80);
			headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			headerView.setTypeface(Typefaces.getLightTypeface());
			headerView.setText(title);
			headerView.setShadowLayer(Density.dp(0.5f), 0, 1, 0xFFFFFFFF);
			headerView.setPadding(Density.dp(12), Density.dp(15), Density.dp(12), Density.dp(10));
			// The header is added as not selectable, but it still counts in listView.getCount(),
			// which is why row counts elsewhere subtract getHeaderViewsCount().
			listView.addHeaderView(headerView, null, false);
		}
		adapter=new ProfilesAdapter();
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> p1, View p2, int pos, long id){
				listView.getItemAtPosition(pos);
				// The id comes from the adapter's getItemId, that is the profile uid, so the
				// header's position offset does not matter here.
				onItemClick2(id);
			}
		});
		listView.setCacheColorHint(getResources().getColor(R.color.cards_bg));
		root.addView(listView);
		root.setBackgroundColor(getResources().getColor(R.color.cards_bg));
		errorView=(ErrorView)inflater.inflate(R.layout.error, null);
		errorView.setVisibility(View.GONE);
		root.addView(errorView);
		errorView.setOnRetryListener(new View.OnClickListener(){

				@Override
				public void onClick(View p1)
				{
					errorView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					loadData();
				}
			});
		progressBar=new ProgressBar(getActivity());
		root.addView(progressBar, new FrameLayout.LayoutParams(Density.dp(40), Density.dp(40), Gravity.CENTER));
		// If profiles arrived before this view was built, the list shows at once; otherwise the
		// list is hidden and only the spinner shows until refreshList finds rows.
		if(listView.getCount() - listView.getHeaderViewsCount() == 0 && firstLoad)
			listView.setVisibility(View.GONE);
		else
			progressBar.setVisibility(View.GONE);
		rootView = root;
		return rootView;
	}
	protected abstract void loadData();
	
	/**
	 * Does nothing when no view exists, for example when a request fails after onDestroyView.
	 */
	protected final void showError(int code, String message) {
		if (errorView == null) return;

		errorView.setError(code, message);
		ViewUtils.setVisibility(errorView, View.VISIBLE);
		ViewUtils.setVisibility(progressBar, View.GONE);
	}

	@Override
	public void onDestroyView() {
		// Clearing the view fields makes late callbacks hit the null checks in refreshList,
		// showError and onError instead of touching a dead view; profiles is kept for the next
		// view.
		super.onDestroyView();
		rootView = null;
		adapter= null;
		listView = null;
		progressBar = null;
		errorView = null;
	}
	
	protected abstract void onItemClick2(long id);

	protected abstract String getTitle();

	protected final void refreshList() {
		if (adapter != null) adapter.notifyDataSetChanged();
		if (listView != null) {
			new StringBuilder("items=").append(listView.getCount() - listView.getHeaderViewsCount());

			if (firstLoad && listView != null && progressBar != null) {
				if (listView.getCount() - listView.getHeaderViewsCount() > 0) {
					ViewUtils.setVisibility(listView, View.VISIBLE);
					ViewUtils.setVisibility(progressBar, View.GONE);
					firstLoad = false;
				}
			}
		}
	}

	/**
	 * One row per profile; the item id is the profile uid, which onItemClick2 receives.
	 */
	protected final class ProfilesAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return profiles.size();
		}

		@Override
		public Object getItem(int p1)
		{
			return profiles.get(p1);
		}

		@Override
		public long getItemId(int p1)
		{
			return profiles.get(p1).uid;
		}

		@Override
		public View getView(int p1, View p2, ViewGroup p3)
		{
			if (p2 == null) {
				p2 = View.inflate(getActivity(), R.layout.suggest_list_item, null);
				((TextView)p2.findViewById(R.id.flist_item_subtext)).setTypeface(Typefaces.getLightTypeface());
				p2.findViewById(R.id.flist_item_online).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								int pos = (Integer) v.getTag();
								toggleSubscription(pos);
							}
						});
			}
			// Position 0 is checked first, so a list with a single row gets the top background.
			if (p1 == 0)
				p2.setBackgroundResource(R.drawable.bg_post_comments_top);
			else if (p1 == profiles.size() - 1)
				p2.setBackgroundResource(R.drawable.bg_post_comments_btm);
			else p2.setBackgroundResource(R.drawable.bg_post_comments_mid);
			// A negative uid gets the group placeholder; any other uid gets the user placeholder.
			UserProfile profile = profiles.get(p1);
			((TextView)p2.findViewById(R.id.flist_item_text)).setText(profile.fullName);
			((TextView)p2.findViewById(R.id.flist_item_subtext)).setText(profile.info);
			((VKImageView)p2.findViewById(R.id.flist_item_photo)).setPlaceholderImage(profile.uid < 0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);;
			((VKImageView)p2.findViewById(R.id.flist_item_photo)).load(profile.photo);
			p2.findViewById(R.id.flist_item_online).setTag(p1);
			// requestStatus 2 shows as subscribed and -2 as not subscribed, so the icon flips as
			// soon as the request starts. Status 0 falls back to isFriend. Friends always show the
			// added icon, and their button is disabled.
			boolean subscribed = profile.requestStatus == 0 ? profile.isFriend : profile.requestStatus > 0;
			((ImageView)p2.findViewById(R.id.flist_item_online)).setImageResource(subscribed || profile.isFriend ? R.drawable.ic_suggest_added : R.drawable.ic_suggest_add);
			p2.findViewById(R.id.flist_item_online).setEnabled(!profile.isFriend);
			return p2;
		}
	}

	/**
	 * pos is an adapter position taken from the row tag, not a ListView position, so the header is
	 * not counted.
	 */
	protected final void toggleSubscription(int pos)
	{
		final UserProfile profile = profiles.get(pos);

		// 2 and -2 mark a request that is still in progress
		if (profile.requestStatus == -2 || profile.requestStatus == 2) {
			return;
		}

		final boolean subscribing;
		// Status 0 means subscribe; any other settled value, such as 1, means unsubscribe.
		if (profile.requestStatus == 0) {
			profile.requestStatus = 2;
			adapter.notifyDataSetChanged();
			subscribing = true;
		} else {
			profile.requestStatus = -2;
			adapter.notifyDataSetChanged();
			subscribing = false;
		}
		ApiRequest2<Integer> request = FriendRequest.sendFriendRequest(profile.uid, subscribing)
				.setCallback(new ApiCallback2(getActivity()) {
					@Override
					public void onError(ApiRequest2.ApiError e)
					{
						// Puts the state back as it was before the click: 0 after a failed
						// subscribe, 1 after a failed unsubscribe. The adapter is null if the view
						// is gone.
						profile.requestStatus = subscribing ? 0 : 1;
						if (SuggestionsFragment.this.adapter != null) SuggestionsFragment.this.adapter.notifyDataSetChanged();
						super.onError(e);
					}

					@Override
					public void onResult(Object object)
					{
						// The list is not redrawn here because 2 already shows like 1, and -2 like
						// 0, so the icon needs no change.
						profile.requestStatus = subscribing ? 1 : 0;
					}
				});
		getActivity();
		request.exec();
	}

}
