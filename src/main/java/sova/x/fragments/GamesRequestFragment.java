/*
 * Shows a list of game requests. The requests come from the fragment arguments when present;
 * otherwise they are fetched with AppsGetRequests. Loaded data is written back into the arguments
 * under "requests", so a later onAttach shows it without a new request. A local
 * ACTION_DELETE_REQUEST broadcast removes one request from the list between onCreate and
 * onDestroy. About two seconds after the view appears or data arrives, and only while the fragment
 * is resumed, the row backgrounds are released and the current requests are cached, at most once
 * per fragment.
 */
package sova.x.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.dto.games.GameRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.apps.AppsGetRequests;
import sova.x.data.HtmlGameLauncher;
import sova.x.ui.drawables.RequestBgDrawable;
import sova.x.ui.games.GameRequestHolder;
import sova.app.utils.ActivityUtils;

public class GamesRequestFragment extends VKRecyclerFragment<GameRequest>
{
	//Adapter
	private RequestAdapter adapter;

	//Logging
	private boolean impressionsLogged;

	//Broadcast receiver
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		// Removes the request carried by the intent, and does nothing while the adapter or the
		// data is still missing. List.remove(Object) matches by GameRequest equality and drops
		// only the first match.
		@Override
		public final void onReceive(Context ctx, Intent intent)
		{
			if (HtmlGameLauncher.ACTION_DELETE_REQUEST.equals(intent.getAction()) && adapter != null && data != null)
			{
				data.remove(HtmlGameLauncher.getRequest(intent));
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Weak references to the background of every row holder created so far. The delayed flush
	 * releases these backgrounds and then empties the list.
	 */
	private ArrayList<WeakReference<RequestBgDrawable>> bgDrawables = new ArrayList<WeakReference<RequestBgDrawable>>();

	public GamesRequestFragment()
	{
		super(100);
		setSwipeRefreshEnabled(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so deletes are heard for the whole
		// fragment lifetime, even while no view exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, new IntentFilter(HtmlGameLauncher.ACTION_DELETE_REQUEST));
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
		setTitle(R.string.games_invites_title);

		ArrayList<GameRequest> requests = null;
		// Requests stored by createArguments or by onDataLoaded are shown directly, with each
		// Parcelable cast to GameRequest. Without the key, loading starts from the server.
		if(getArguments().containsKey("requests"))
		{
			ArrayList<Parcelable> reqs = getArguments().getParcelableArrayList("requests");
			requests = new ArrayList<>(reqs.size());
			for(Parcelable p:reqs)
				requests.add((GameRequest)p);
		}
		if(requests!=null)
			onDataLoaded(requests);
		else
			startLoading();
	}

	/**
	 * With reqs null, the "requests" key is left out, so the fragment loads the list itself.
	 * visitSource is later handed to every row holder.
	 */
	public static Bundle createArguments(ArrayList<GameRequest> reqs, @NonNull String visitSource)
	{
		Bundle args=new Bundle();
		if(reqs!=null)
			args.putParcelableArrayList("requests", reqs);
		args.putString("visitSource", visitSource);
		return args;
	}

	/**
	 * Ignores offset and count and issues a single AppsGetRequests call. The result goes to
	 * onDataLoaded together with a flag that is true for an empty list. The running request is
	 * kept in currentRequest.
	 */
	@Override
	protected final void loadPage(int offset, int count)
	{
		ApiRequest2<List<GameRequest>> request = new AppsGetRequests().setCallback(new ApiCallback2(this){
			@Override
			public final void onResult(Object o)
			{
				List<GameRequest> result = (List<GameRequest>) o;
				GamesRequestFragment.this.onDataLoaded(result, result.isEmpty());
			}});
		getActivity();
		currentRequest = request.exec();
	}

	@Override
	public final View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		final View view = super.onCreateContentView(inflater, container, savedInstanceState);
		list.setPadding(0, Dimens.dp(8.0f), 0, Dimens.dp(8.0f));

		me.brasavel.appkit.views.DividerItemDecoration divider=new me.brasavel.appkit.views.DividerItemDecoration(inflater.getContext().getResources().getDrawable(R.drawable.divider_game_feed), Dimens.dp(0.5f));
		// Hides the divider after the last row: with 3 requests, positions 0 and 1 get one and
		// position 2 does not.
		divider.setItemFilter(new me.brasavel.appkit.views.DividerItemDecoration.DividerFilter(){@Override public final boolean shouldShowDivider(int pos){return pos<data.size()-1;}});
		list.addItemDecoration(divider);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// One flush is scheduled here and another in onDataLoaded, since either the view or the
		// data may come first.
		scheduleCacheFlush();
	}

	@Override
	public final void onDataLoaded(final List<GameRequest> list)
	{
		// After the base class takes the list, the whole current data is saved into the arguments,
		// so re-attaching reuses it instead of loading again.
		super.onDataLoaded(list);

		//Keep loaded requests in the arguments
		if (getArguments() != null)
			getArguments().putParcelableArrayList("requests", data);

		scheduleCacheFlush();
	}

	/**
	 * Posts a check 2000 ms later on the fragment's view, and does nothing when there is no view
	 * yet. If the fragment is not resumed when the check runs, it returns without setting
	 * impressionsLogged, so a later scheduled check can still do the work.
	 */
	private void scheduleCacheFlush()
	{
		View v = getView();
		if (v != null)
		{
			v.postDelayed(new Runnable(){
				@Override
				public final void run()
				{
					if (!isResumed())
						return;

					//Done only once per fragment
					if (!impressionsLogged)
					{
						// All row backgrounds tracked so far are released and forgotten before the
						// requests are cached.
						HtmlGameLauncher.releaseBackgrounds(bgDrawables);
						bgDrawables.clear();

						if (adapter != null && data != null)
						{
							// A copy of the data is cached, not the adapter's own list.
							ArrayList<GameRequest> res=new ArrayList<GameRequest>();
							res.addAll(data);
							HtmlGameLauncher.cacheRequests(getContext(), res);
						}

						impressionsLogged = true;
					}

				}}, 2000);
		}
	}

	@Override
	protected final RecyclerView.Adapter getRecyclerAdapter()
	{
		// Created once and reused, so the receiver and the flush see the same adapter that the
		// list uses.
		if(adapter == null)
		{
			adapter = new RequestAdapter();
		}
		return adapter;
	}

	final class RequestAdapter extends UsableRecyclerView.Adapter
	{
		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos)
		{
			GameRequestHolder q = (GameRequestHolder) holder;
			q.setItem(data.get(pos));
		}

		@Override
		public final int getItemCount()
		{
			return data.size();
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
		{
			// Each row gets the visitSource from the arguments ("direct" is passed as the
			// fallback) and its own RequestBgDrawable.
			GameRequestHolder V=new GameRequestHolder(parent.getContext(), ActivityUtils.getStringExtra(getArguments(), "visitSource", "direct"), new RequestBgDrawable());
			// the row is inflated without its parent: it takes the list's width
			V.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Tracked weakly so the delayed flush can release the background without this list
			// keeping the row alive.
			bgDrawables.add(new WeakReference(V.background));
			return V;
		}
	}
}
